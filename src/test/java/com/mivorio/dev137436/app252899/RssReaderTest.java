/*
 * Robolectric tests run the RSS list screen Rss83159 and the RSSClassicContentActivity detail
 * pager against a feed that Host serves, on a 360 by 640 dp screen. startList starts the stub
 * server and launches the list. It waits until the three served entries are in the adapter and the
 * channel row has a last_update stamp, then lays the list out so its rows have views. Checks go
 * through the content provider, the service and activity intents Robolectric records, and the
 * views of rows and pager pages. After each test, stopServer stops Host's services, and stops the
 * server only when one was started. OtherFeed is a second list screen whose feed is not served.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The RSS reader as its user runs it: the list screen on the served feed, and the detail pager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RssReaderTest {
    /**
     * Null in tests that never call serveStubs.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        Host.stopServices();
        if (server != null) server.stop(0);
    }

    private Rss83159 startList() throws Exception {
        server = Host.serveStubs();
        Rss83159 list = Robolectric.buildActivity(Rss83159.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Also waiting for the stamp means the refresh has been handled, not just that the rows
        // have arrived.
        assertTrue(Host.runUntil(() -> rows.getAdapter().getItemCount() == 3 && processed(list), 10000));
        // Measuring and laying out at 720 by 2000 px gives the list children, so
        // findViewHolderForAdapterPosition in row finds a holder for each of the three positions.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        return list;
    }

    /** True once the list screen has handled FEED_PROCESSED: it then stamps the channel. */
    private static boolean processed(Rss83159 list) {
        // Reads the first channel's last_update: a missing row or an empty stamp counts as not
        // processed. Try-with-resources closes the cursor on every poll.
        try (android.database.Cursor channel = list.getContentResolver().query(FeedUris.ChannelUris.CONTENT_URI,
                new String[] {"last_update"}, null, null, null)) {
            return channel.moveToFirst() && !channel.getString(0).isEmpty();
        }
    }

    private static boolean refreshing(Rss83159 list) {
        return ((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing();
    }

    private static View row(Rss83159 list, int position) {
        // Works for positions that have been laid out, as startList ensures.
        return ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheServedFeedNewestFirstWithThumbnail() throws Exception {
        Rss83159 list = startList();
        assertEquals("News", list.getSupportActionBar().getTitle());
        assertEquals("Harbour festival opens on Saturday", text(row(list, 0), R.id.title));
        assertEquals("Library extends its opening hours", text(row(list, 1), R.id.title));
        assertEquals("New cycle path links the two bridges", text(row(list, 2), R.id.title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.thumb).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.thumb).getVisibility());
    }

    @Test
    public void refreshItemFetchesTheFeedAgain() throws Exception {
        Rss83159 list = startList();
        int served = Host.requests.get();
        // The item is looked up before the click so that its action view can be watched collapsing
        // when the refresh ends.
        android.view.MenuItem item = ((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refresh starts the feed service with the feed address in its URL extra.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("http://localhost:8045/rss.xml", fetch.getStringExtra("URL"));
        assertTrue(Host.runUntil(() -> processed(list) && !item.isActionViewExpanded(), 10000));
        // At least one new request has reached the stub server.
        assertTrue(Host.requests.get() > served);
        // An automatic refresh within five minutes of the last one fetches nothing.
        list.loadFeed(false);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void withTheServerStoppedTheListOpensEmptyAndTheIndicatorStops() throws Exception {
        // No server is started here, so the fetch fails. The channel still gets stamped, the swipe
        // indicator stops and the list stays empty.
        Rss83159 list = Robolectric.buildActivity(Rss83159.class).setup().get();
        assertTrue(Host.runUntil(() -> processed(list), 10000));
        assertFalse(refreshing(list));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheListSendsTheLink() throws Exception {
        Rss83159 list = startList();
        // Row 1's share button sends a chooser whose wrapped intent carries the text: the entry
        // link followed by a colon, a space and nothing else.
        row(list, 1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:8045/news/library-hours.html: ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAnItemOpensTheDetailPagerThereAndUpReturns() throws Exception {
        Rss83159 list = startList();
        // The tap records an intent for the detail screen; the test then builds that activity from
        // the recorded intent.
        row(list, 1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup();
        RSSClassicContentActivity detail = controller.get();
        assertTrue(Host.runUntil(() -> detail.viewPager.getAdapter().getCount() == 3, 10000));
        // The pager opens on the tapped position.
        assertEquals(1, detail.viewPager.getCurrentItem());
        assertEquals("Library extends its opening hours", text(page(detail, 1), R.id.title));
        assertFalse(text(page(detail, 1), R.id.date).isEmpty());

        // Jumps without animation, then lets 100 ms run so that the page for position 2 exists.
        detail.viewPager.setCurrentItem(2, false);
        Host.runUntil(() -> false, 100);
        assertEquals("New cycle path links the two bridges", text(page(detail, 2), R.id.title));

        // The detail screen's share text puts the title first and the link after, the reverse of
        // the list's share text.
        shadowOf(detail).clickMenuItem(R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals("New cycle path links the two bridges: http://localhost:8045/news/cycle-path.html",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Up starts the list screen with HomeAsUp set.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss83159.class.getName(), up.getComponent().getClassName());
        assertTrue(up.getBooleanExtra("HomeAsUp", false));
    }

    @Test
    public void upOnADetailOpenedWithoutUpIntentClosesItAndSharesNothing() throws Exception {
        Rss83159 list = startList();
        row(list, 1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Without UP_INTENT, Up starts no activity and finishes the detail screen.
        open.removeExtra("UP_INTENT");
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        assertTrue(Host.runUntil(() -> detail.viewPager.getAdapter().getCount() == 3, 10000));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailMenuOfAnEntryWithoutLinkOrOfAnEmptyChannelOffersNoRefresh() throws Exception {
        // Channel 7 gets one entry with a null link and channel 8 gets none, so the loop covers
        // both cases in the test name.
        android.content.ContentValues entry = new android.content.ContentValues();
        entry.put("channel_id", 7L);
        entry.put("title", "No link");
        entry.putNull("link");
        RuntimeEnvironment.getApplication().getContentResolver().insert(FeedUris.EntryUris.CONTENT_URI, entry);
        for (long channel : new long[] {7, 8}) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class)
                    .putExtra("CHANNELID", channel).putExtra("OPEN_LINK_IN_APP", true);
            RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
            // A cursor in the pager adapter means the entries have been loaded.
            assertTrue(Host.runUntil(() -> detail.pagerAdapter.getCursor() != null, 10000));
            // The menu is built again now that the entries are loaded.
            detail.invalidateOptionsMenu();
            Host.runUntil(() -> false, 100);
            // Neither an entry without a link nor a channel with no entries gets a refresh item.
            assertEquals(null, ((android.support.v7.widget.Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        }
    }

    @Test
    public void aSecondFeedScreenLeavesTheFirstOnItsOwnFeed() throws Exception {
        server = Host.serveStubs();
        // The first screen fetches the served feed and stamps its channel before it is paused.
        ActivityController<Rss83159> first = Robolectric.buildActivity(Rss83159.class).setup();
        assertTrue(Host.runUntil(() -> processed(first.get()), 10000));
        first.pause();
        // Its stopService reaches the feed service before the next screen's start, as on Android.
        Host.startServices();
        // OtherFeed's feed is not served, yet its refresh still ends with its own channel stamped,
        // which makes two stamped channels.
        ActivityController<OtherFeed> other = Robolectric.buildActivity(OtherFeed.class).setup();
        // Both feeds' refreshes have ended once both channels are stamped.
        assertTrue(Host.runUntil(() -> {
            try (android.database.Cursor stamped = first.get().getContentResolver().query(FeedUris.ChannelUris.CONTENT_URI,
                    new String[] {"_id"}, "last_update != ''", null, null)) {
                return stamped.getCount() == 2;
            }
        }, 10000));
        other.pause();
        first.resume();
        // Once resumed, the first screen refreshes its own feed address, not the one the second
        // screen used.
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("http://localhost:8045/rss.xml", fetch.getStringExtra("URL"));
    }

    /** A second feed screen, as another subclass of the list screen would be, on a feed not served here. */
    public static class OtherFeed extends RSSActivityBase {
        @Override protected int getClickMode() { return ClickAction.DETAIL; }
        @Override protected String getFeedUrl() { return "http://localhost:8045/other.xml"; }
        @Override protected boolean isMediaSupported() { return false; }
        @Override protected RecyclerView.Adapter createAdapter() { return new RssAdapter(this, this, this, false, "16:9"); }
        @Override protected String getAnalyticsType() { return "RSS"; }
        @Override protected String getAnalyticsTitle() { return "Other"; }
        @Override public ItemBindingUtils getItemBindingUtils() { return new RssItemBindings(); }
        @Override public String[] getParentClassNamesArray() { return new String[0]; }
        @Override protected Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }
        @Override protected Intent getUpIntent() { return null; }
        @Override protected void onFeedRefreshFinished() {}
        @Override protected void onFeedRefreshStarting() {}
        @Override protected void setContentView() { setContentView(R.layout.rss_main); }
        @Override protected boolean isParentReachable() { return false; }
        @Override protected float getDecorationSize() { return 4f; }
        @Override protected int getDecorationType() { return 1; }
        @Override protected int getLayoutColumns() { return 4; }
        @Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
        @Override protected float getLayoutMaxSpanSize() { return 0f; }
        @Override protected int getLayoutMaxSpansLandscape() { return 5; }
        @Override protected int getLayoutMaxSpansPortrait() { return 4; }
        @Override protected float getLayoutMinSpanSize() { return 180f; }
        @Override protected int getLayoutMinSpans() { return 4; }
        @Override protected int getLayoutStyle() { return 0; }
    }

    private static View page(RSSClassicContentActivity detail, int position) {
        // instantiateItem returns the page fragment for that position, whose view holds the title
        // and date.
        return ((android.support.v4.app.Fragment) detail.pagerAdapter.instantiateItem(detail.viewPager, position)).getView();
    }
}
