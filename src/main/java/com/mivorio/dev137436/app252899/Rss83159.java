/*
 * Shows the list screen for one RSS feed on top of RSSActivityBase, which does the fetching and
 * display. The subclass supplies the feed URL and title resources, an adapter with media enabled
 * and a 16:9 ratio, the detail and up-navigation targets, and the grid layout values. Pulling down
 * on the swipe container calls loadFeed(true), and the base class's start and finish callbacks
 * turn the refresh spinner on and off.
 */
package com.mivorio.dev137436.app252899;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83159 extends RSSActivityBase {
    // MivorioActivity Overrides ------------------------------------------------------------------

    private static MivorioActivity.FeatureChecker featureChecker = new MivorioActivity.FeatureChecker();

    @Override
    protected final int getClickMode() {
        // Clicking an item opens the detail view, since contentMode starts as ClickAction.DETAIL.
        return contentMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83159_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() { return new RssAdapter(this, this, this, mediaSupported, "16:9"); }

    @Override
    protected final String getAnalyticsType() { return "RSS"; }

    @Override
    protected final String getAnalyticsTitle() { return getString(R.string.Rss83159_activity_title); }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first use and kept in a static field, so every instance shares one
        // RssItemBindings.
        if (itemBindings == null)
            itemBindings = new RssItemBindings();
        return itemBindings;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }

    @Override
    protected final Intent getUpIntent() {
        final Intent intent = new Intent(this, Rss83159.class);
        // CLEAR_TOP brings an existing instance of this screen forward and drops the activities
        // above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected final void onFeedRefreshFinished() {
        // Guarded because the layout may have no swipe_container, in which case swipeRefresh stays
        // null.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void onFeedRefreshStarting() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
    }


    // Activity Overrides -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss83159_activity_title);

        // findViewById can only find views after super.onCreate, which presumably sets the content
        // through the setContentView() override.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() { loadFeed(true); }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // The menu is inflated before super is called, so the base class receives the menu with
        // these items already in it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Activity Protected Overrides ---------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    // Activity Protected Extension Overrides -----------------------------------------------------

    @Override
    protected boolean isParentReachable() { return featureChecker.isEnabled(this, "material"); }

    // Internals ----------------------------------------------------------------------------------

    private SwipeRefreshLayout swipeRefresh;
    private boolean mediaSupported = true;
    private static RssItemBindings itemBindings;
    int contentMode = RSSActivityBase.ClickAction.DETAIL;

    /**
     * Decoration and grid values read by the base class: 4 columns, 5 spans in landscape, 4 in
     * portrait, a minimum span size of 180 and a maximum of 0.
     */
    @Override
    protected float getDecorationSize() { return 4f; }
    @Override
    protected int getDecorationType() { return 1; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected int getLayoutColumns() { return 4;  }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }
    @Override
    protected float getLayoutMaxSpanSize() { return 0f; }
    @Override
    protected int getLayoutMaxSpansLandscape() { return 5; }
    @Override
    protected int getLayoutMaxSpansPortrait() { return 4; }
    @Override
    protected float getLayoutMinSpanSize() { return 180f; }
    @Override
    protected int getLayoutMinSpans() { return 4;  }
    @Override
    protected int getLayoutStyle() { return 0; }
}
