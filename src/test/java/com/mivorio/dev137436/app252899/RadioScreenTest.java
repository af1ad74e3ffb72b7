/*
 * Robolectric tests drive the radio screen as a launcher would start it, against stub files that
 * Host serves over HTTP. They check what the user sees and the order of the player states
 * broadcast locally. setUp starts the server and players, registers a receiver that appends each
 * state extra to states, launches the screen and waits for its two station rows. tearDown takes
 * these down again. The helpers read text and visibility from rows, from the whole window or from
 * a dialog, and tap waits for a row's mark to reach a state before a test goes on. The last test
 * calls the statistics parser directly on strings.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The radio screen as its launcher starts it, with stubs/ served and the stations' media info. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Prefix shared by the action, extra and preference names the app uses, so each name is built
     * as P plus a suffix.
     */
    private static final String P = "com.mivorio.dev137436.app252899.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every state broadcast since setUp, in arrival order; tests compare it whole or clear it
     * before the step they check.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Records the STATE extra of each matching broadcast; an intent without that extra adds null
     * to the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(P + "extra.STATE"));
        }
    };
    private HttpServer server;
    private ActivityController<Radio84790> screen;
    private Radio84790 radio;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        Host.hostPlayers(60000);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // A filter matches only if it lists every category the intent carries, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // setup() takes the screen through create, start and resume with the same main and
        // launcher intent a launcher sends.
        screen = Robolectric.buildActivity(Radio84790.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Radio84790.class)).setup();
        radio = screen.get();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The rows appear only after the stations load, so every test starts from a filled list or
        // fails here.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 2, 10000));
    }

    @After
    public void tearDown() {
        // The screen finishes its own shutdown while the services and the receiver are still in
        // place; stop(0) closes the server without a grace delay.
        screen.pause().stop().destroy();
        Host.stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so it reaches the player title and clock outside the station
     * list.
     */
    private String now(int id) {
        return text(radio.getWindow().getDecorView(), id);
    }

    /**
     * GONE and INVISIBLE both count as not shown.
     */
    private boolean shows(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the view and runs until the station's row is marked with the state. */
    private void tap(View view, int row, String state) throws Exception {
        // The click only starts the change; the assertion message is the awaited state, so a
        // timeout names what never appeared.
        view.performClick();
        assertTrue(state, Host.runUntil(() -> state.equals(text(list.getChildAt(row), R.id.mark)), 10000));
    }

    private void play(int row) throws Exception {
        tap(list.getChildAt(row), row, "Playing");
    }

    private String mode(String key) {
        // Reads the modes the screen stores; null means the key was never written.
        return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    /** Long-presses the station, picks Track info and returns the dialog that follows. */
    private View trackInfo(int row) throws Exception {
        // The long-press opens a list dialog whose first item is Track info. Clicking it opens a
        // second dialog, and the wait lasts until that dialog has its statistics view.
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 10000));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        assertEquals("Sample Radio Two", text(list.getChildAt(1), R.id.title));
        play(0);
        // Exactly these two states in this order; any further broadcast fails the list comparison.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Sample Radio One", now(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        // Advancing the main looper 3100 ms shows as 0:03, so the clock counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", now(R.id.time_current));
    }

    @Test
    public void pausePlayAndStopButtons() throws Exception {
        play(0);
        tap(radio.findViewById(R.id.pause), 0, "Paused");
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        tap(radio.findViewById(R.id.play), 0, "Playing");
        // Each tap waits for the row mark, so Paused, Playing and Stopped are each reached before
        // the next button is pressed.
        tap(radio.findViewById(R.id.stop), 0, "Stopped");
        // After stop, the title is emptied and the clock goes back to 0:00.
        assertEquals("", now(R.id.track_title));
        assertEquals("0:00", now(R.id.time_current));
    }

    @Test
    public void prevAndNextChangeStation() throws Exception {
        play(0);
        // Next from the first station moves the Playing mark to row 1, and prev brings it back to
        // row 0.
        tap(radio.findViewById(R.id.next), 1, "Playing");
        assertEquals("Sample Radio Two", now(R.id.track_title));
        tap(radio.findViewById(R.id.prev), 0, "Playing");
        assertEquals("Sample Radio One", now(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheMode() throws Exception {
        // Pairs of stored mode and toast, in tap order. The shuffle indicator toggles between
        // SHUFFLE and SEQUENTIAL, and the repeat indicator cycles through ONE_TRACK, ALL_TRACKS
        // and OFF. The toast's first word decides which indicator to press and which preference
        // key to read.
        String[][] taps = {
            {"SHUFFLE", "Shuffle is on"}, {"SEQUENTIAL", "Shuffle is off"},
            {"ONE_TRACK", "Repeating the current track"}, {"ALL_TRACKS", "Repeating all tracks"}, {"OFF", "Repeat is off"}};
        for (String[] expected : taps) {
            boolean shuffle = expected[1].startsWith("Shuffle");
            radio.findViewById(shuffle ? R.id.indicator_shuffle : R.id.indicator_repeat).performClick();
            assertEquals(expected[0], mode(shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE"));
            assertEquals(expected[1], ShadowToast.getTextOfLatestToast());
        }
        // The menu items set a mode directly instead of cycling to it.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
    }

    @Test
    public void refreshExpandsThePlsAgain() throws Exception {
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Request count at the stub server before the refresh, so exactly one new fetch can be
        // checked afterwards.
        int asked = Host.requests.get();
        assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while loading and collapses when done,
        // which is what the wait watches.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertEquals(asked + 1, Host.requests.get());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void trackInfoShowsTheServedStatistics() throws Exception {
        View dialog = trackInfo(0);
        // The dialog shows the title plus the stream's now-playing line. It also shows the
        // statistics as served: 3 current and 7 unique listeners, peak 12, max 100, 128 kbit/s.
        assertEquals("Sample Radio One\n\nSample Artist - Morning Song", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 3 (7 unique)\nPeak: 12\nMax: 100\nBitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
        assertEquals("Streams of the sample radio", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutAStatisticsPageShowsTitleAndDescription() throws Exception {
        // Answers the first station's statistics page with 404 and no body; the dialog then drops
        // the now-playing line and hides the statistics view.
        server.createContext("/radio/one/7.html", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        View dialog = trackInfo(0);
        assertEquals("Sample Radio One", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Streams of the sample radio", text(dialog, R.id.description_text));
        // The station must still play after the failed statistics fetch.
        play(0);
    }

    /** The modes set on the screen reach the player: the next station from the last one. */
    @Test
    public void shuffleAndRepeatPickTheNextStation() throws Exception {
        // From the last station, with shuffle and repeat off, next leaves Sample Radio Two
        // playing. The wait with a never-true condition only lets 300 ms pass.
        play(1);
        radio.findViewById(R.id.next).performClick();
        Host.runUntil(() -> false, 300);
        assertEquals("Sample Radio Two", now(R.id.track_title));
        // With shuffle on, next reaches row 0 from the last station; the second tap turns shuffle
        // off again.
        radio.findViewById(R.id.indicator_shuffle).performClick();
        tap(radio.findViewById(R.id.next), 0, "Playing");
        radio.findViewById(R.id.indicator_shuffle).performClick();
        play(1);
        // The first repeat tap sets the current-track mode. After the clock runs 61 seconds a
        // fresh Playing arrives on the same station. The second tap, to all tracks, lets next wrap
        // from the last station to row 0.
        radio.findViewById(R.id.indicator_repeat).performClick();
        states.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Host.runUntil(() -> states.contains("Playing"), 10000));
        assertEquals("Sample Radio Two", now(R.id.track_title));
        radio.findViewById(R.id.indicator_repeat).performClick();
        tap(radio.findViewById(R.id.next), 0, "Playing");
    }

    @Test
    public void statisticsPagesParse() {
        // Fields come in the order current, status, peak, max, unique, bitrate; everything after
        // the sixth comma, commas included, is the stream title.
        ListenerStats stats = ListenerStats.parse("<html><body>3,1,12,100,7,128,Artist - Song, live</body></html>");
        assertEquals(List.of(3, 1, 12, 100, 7, 128), List.of(stats.currentListeners, stats.status, stats.peakListeners,
                stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Artist - Song, live", stats.getStreamTitle());
        // Fewer than seven fields gives null. So does a page whose comma-separated parts are not
        // numbers, such as a busy-server page.
        assertNull(ListenerStats.parse("<html><body>3,1,12,100</body></html>"));
        assertNull(ListenerStats.parse("<html><head><title>503, busy</title></head><body>Server busy, try again, later,"
                + " or, not, at all</body></html>"));
    }
}
