/*
 * Checks how the playlist managers of the Podcast4545 and Radio84790 screens handle EXPAND, LOAD
 * and CANCEL requests sent as service intents, with the feed served by a local stub HTTP server.
 * Each test starts a manager with an intent and then waits for its local broadcasts. Those
 * broadcasts go into a shared list through a receiver registered in setUp. Results are read back
 * through each manager's static current playlist, its stored status and the files in the app's
 * private storage. The receiver and the server exist only between setUp and tearDown.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Both playlist managers as the screens start them, with stubs/ served. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the package prefix that every action and class name below is built on. X is the prefix
     * of every extra key the managers read from a request and write into a broadcast.
     */
    private static final String P = "com.mivorio.dev137436.app252899.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Episode URIs the expanded podcast playlist is expected to hold, both on the local stub
     * server.
     */
    private static final String EPISODE1 = "http://localhost:8045/audio/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8045/audio/episode2.wav";

    /**
     * Filled by the receiver registered in setUp and read only through Host.await.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        // Two screens times five names gives ten actions. Each manager broadcasts under its own
        // screen prefix, so both managers are recorded.
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Podcast4545", "Radio84790"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        receiver = Host.record(broadcasts, filter);
    }

    @After
    public void tearDown() {
        Host.stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Runs until a broadcast whose action ends with name arrives, and returns it. */
    private Intent await(String name) throws Exception {
        // The predicate accepts every intent, so the first broadcast whose action ends with name
        // is returned whatever its extras.
        return Host.await(broadcasts, name, intent -> true);
    }

    /** EXPAND as Podcast4545.expandPlaylist sends it, after its placeholder playlist. */
    private void expandPodcast() {
        // The placeholder must be current before EXPAND is sent. Its id and activity class are
        // what the expanded playlist keeps, as the first test checks.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Podcast4545/podcast_playlist_0";
        b.source = Playlist.PlaylistSource.MANUAL;
        b.activityClassName = P + "Podcast4545_Episode";
        Podcast4545_PlaylistManager.setCurrentPlaylist(b.build());
        // The four resource arrays describe the tracks to expand. SAVE_AFTER_EXPANDING makes the
        // manager write FILENAME, and PLAYLIST_SAVED is awaited after PLAYLIST_EXPANDED.
        app.startService(new Intent(P + "Podcast4545.PlaylistManager.action.EXPAND", null, app, Podcast4545_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Podcast4545_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast4545_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast4545_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast4545_track_types)
                .putExtra(X + "FILENAME", "Podcast4545_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * maxAge is in milliseconds. The tests pass one day (86400000) or 0, and 0 still loads a
     * two-day-old file, so 0 sets no age limit.
     */
    private void loadRadio(long maxAge) {
        app.startService(new Intent(P + "Radio84790.PlaylistManager.action.LOAD", null, app, Radio84790_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Radio84790_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsTheFeedSavesItAndLoadsItBack() throws Exception {
        expandPodcast();
        // PLAYLIST_EXPANDED carries the placeholder's id in PLAYLIST_ID and is awaited before
        // PLAYLIST_SAVED.
        assertEquals("Podcast4545/podcast_playlist_0", await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        Playlist expanded = Podcast4545_PlaylistManager.getCurrentPlaylist();
        // Two episodes, newest first: EPISODE2 at index 0 and EPISODE1 at index 1.
        assertEquals(2, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals(EPISODE2, first.uri);
        assertEquals(EPISODE1, expanded.getItem(1).uri);
        assertEquals("Episode 2: The river path", first.title);
        assertEquals("A walk along the new cycle path.", first.description);
        assertEquals("Tue, 15 Dec 2026 08:00:00 +0000", first.date);
        // The stored date string must stay parseable by DateParser, not just non-empty.
        assertTrue(DateParser.parse(first.date) != null);
        assertEquals("Ana Lindqvist", first.artist);
        assertEquals("Sample Podcast", first.album);
        assertEquals(1, first.duration);
        assertEquals(AudioItem.TrackType.FILE, first.trackType);
        assertEquals("Podcast4545", expanded.packageSuffix);
        assertEquals(P + "Podcast4545_Episode", expanded.activityClassName);
        assertEquals(PlaylistStatus.SAVED, Podcast4545_PlaylistManager.readStatus(app));

        // Clearing the current playlist means the one checked next can only come from the saved
        // file.
        Podcast4545_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Podcast4545_PlaylistManager.createLoadIntent(app, "Podcast4545_playlist.json"));
        assertEquals("Podcast4545/podcast_playlist_0", await("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Podcast4545_PlaylistManager.getCurrentPlaylist();
        // A different object with equal contents, so the JSON round trip keeps every compared
        // field. Date and duration are then checked again one by one.
        assertTrue(loaded != expanded && loaded.contentEquals(expanded));
        assertEquals(first.date, loaded.getItem(0).date);
        assertEquals(1, loaded.getItem(0).duration);
        assertEquals(P + "Podcast4545_Episode", loaded.activityClassName);
        // A file that was just written loads with status FRESH, while the write itself left SAVED.
        assertEquals(PlaylistStatus.FRESH, Podcast4545_PlaylistManager.readStatus(app));
    }

    @Test
    public void radioExpandsItsPlsIntoStreams() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Radio84790/radio_playlist_2";
        expander.activityClassName = P + "Radio84790";
        Radio84790_PlaylistManager.setCurrentPlaylist(expander.build());
        // FILENAME is passed empty and SAVE_AFTER_EXPANDING is not set. The last assertion checks
        // that no Radio84790_playlist.json was written.
        app.startService(new Intent(P + "Radio84790.PlaylistManager.action.EXPAND", null, app, Radio84790_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Radio84790_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio84790_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio84790_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio84790_track_types)
                .putExtra(X + "FILENAME", ""));
        await("PLAYLIST_EXPANDED");
        Playlist radio = Radio84790_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio84790/radio_playlist_2", radio.id);
        assertEquals(P + "Radio84790", radio.activityClassName);
        assertEquals(2, radio.size());
        assertEquals("http://localhost:8045/radio/one/stream.wav", radio.getItem(0).uri);
        assertEquals("Sample Radio Two", radio.getItem(1).title);
        // The second entry expands to a live stream, which is never offered for download.
        assertTrue(radio.getItem(1).trackType.isLiveStream() && !radio.getItem(1).isDownloadable());
        assertTrue(Playlist.isExpandable(app, R.array.Radio84790_track_types, R.array.Radio84790_track_files));
        assertFalse(app.getFileStreamPath("Radio84790_playlist.json").exists());
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        // No file exists yet, so the manager answers PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
        loadRadio(86400000L);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Radio84790/radio_playlist_2";
        // The playlist is dated two days back, twice the one-day limit, so the next load reports
        // STALE.
        b.lastModified = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(b.build()).save(app, "Radio84790_playlist.json");
        loadRadio(86400000L);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // The same two-day-old file loads once the limit is 0.
        loadRadio(0L);
        await("PLAYLIST_LOADED");

        // Overwrites the file with JSON cut off inside the tracks array. Even with no age limit
        // this gives ERROR_LOADING.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("Radio84790_playlist.json"))) {
            out.write("{\"id\": \"Radio84790/radio_playlist_2\", \"tracks\": [".getBytes("UTF-8"));
        }
        loadRadio(0L);
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Replaces the stub feed handler. It counts down asked when the request arrives, sends
        // headers and the start of an RSS document, then blocks until release, so the expansion is
        // caught mid-download.
        server.createContext("/podcast.xml", exchange -> {
            asked.countDown();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<rss><channel>".getBytes());
                out.flush();
                release.await();
            } catch (Exception e) {
                // The expander has hung up.
            }
        });
        expandPodcast();
        // Waits up to 10 s for the request to reach the handler, so CANCEL arrives while the
        // expansion is still reading the feed.
        assertTrue(Host.runUntil(() -> asked.getCount() == 0, 10000));
        app.startService(new Intent(P + "Podcast4545.PlaylistManager.action.CANCEL", null, app, Podcast4545_PlaylistManager.class));
        Host.startServices();
        // Releasing the handler lets it return and close the response body.
        release.countDown();
        // The cancelled expansion ends in ERROR with STATUS CANCELLED_EXPANDING. The list is then
        // expected to hold nothing else, so neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED was
        // recorded, and no file was written.
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
        assertTrue(broadcasts.isEmpty());
        assertFalse(app.getFileStreamPath("Podcast4545_playlist.json").exists());
    }

    @Test
    public void failedFetchEndsInErrorExpanding() throws Exception {
        // With the server stopped before EXPAND, the feed fetch fails.
        server.stop(0);
        expandPodcast();
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
        // The placeholder stays current with no items, so getItem(0) is null.
        assertNull(Podcast4545_PlaylistManager.getCurrentPlaylist().getItem(0));
        assertFalse(app.getFileStreamPath("Podcast4545_playlist.json").exists());
        // A new server is started so that tearDown's server.stop acts on a running one.
        server = Host.serveStubs();
    }
}
