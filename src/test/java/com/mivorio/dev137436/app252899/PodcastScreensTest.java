/*
 * Drives the podcast list, episode and preferences screens as Robolectric activities against the
 * bound AudioService and AudioCacheService and the stub feed server. setUp binds both services,
 * and the tests read player state, cache state and resume points straight from them. Actions are
 * triggered through views, menu items, and proxy MenuItem and ContextMenu objects that carry only
 * a group and item id. Results are awaited by polling with Host.runUntil and checked both on the
 * services and on the screens' text.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev137436.app252899.AudioService.PlaybackState;
import com.mivorio.dev137436.app252899.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The podcast screens as the manifest starts them, on the real services and the served feed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String P = "com.mivorio.dev137436.app252899.";
    private static final String EPISODE1 = "http://localhost:8045/audio/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8045/audio/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Called with null in both setUp and tearDown, so each test starts and ends with the same
        // cache registration whatever the previous test left.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = Host.serveStubs();
        Host.hostPlayers(60000);
        // Binding hands back the live service objects, so the tests can read player state and
        // drive the cache directly.
        player = (AudioService) ((AudioBinder) Host.bind(new Intent(P + "audio.action.START", null, app, AudioService.class))).service.get();
        cache = (AudioCacheService) ((AudioBinder) Host.bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class))).service.get();
    }

    @After
    public void tearDown() {
        Host.stopServices();
        server.stop(0);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** The list screen once it shows the served feed's two episodes. */
    private Podcast4545 list() throws Exception {
        // Polls up to 10 s until the list's adapter holds the feed's two episodes.
        Podcast4545 list = Robolectric.buildActivity(Podcast4545.class).setup().get();
        assertTrue(Host.runUntil(() -> adapter(list) != null && adapter(list).getItemCount() == 2, 10000));
        return list;
    }

    private static PlaylistListeners adapter(Activity list) {
        // The adapter is cast to PlaylistListeners, which the tests use for getItem and
        // getItemCount.
        return (PlaylistListeners) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a list row and starts the screen it asks for. */
    private Podcast4545_Episode open(Podcast4545 list, int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click starts Podcast4545_Episode. The captured intent is used to build the
        // screen, so its extras reach it, and the 300 ms run with a condition that is never true
        // just lets the screen settle.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast4545_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast4545_Episode episode = Robolectric.buildActivity(Podcast4545_Episode.class, intent).setup().get();
        Host.runUntil(() -> false, 300);
        return episode;
    }

    private boolean reach(PlaybackState state, int index) throws Exception {
        // Polls up to 10 s until both the player state and its index match, and returns false on
        // timeout, which the tests assert against.
        return Host.runUntil(() -> player.getState() == state && player.currentIndex == index, 10000);
    }

    /** A menu item as the framework hands it to onContextItemSelected. */
    private static MenuItem item(int group, int id) {
        // Answers getGroupId and getItemId, false for boolean methods and null for the rest. In
        // the list tests the group picks the action and the item id is the row index.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getGroupId") ? group
                        : method.getName().equals("getItemId") ? (Object) id : method.getReturnType() == boolean.class ? false : null);
    }

    /** The group ids (actions) that the list offers for a row. */
    private static List<Integer> offered(Podcast4545 list, int row) {
        List<Integer> groups = new ArrayList<>();
        // The fake menu records the group argument of each four-argument add(group, id, order,
        // title) call and returns null for every call.
        list.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                }), row);
        return groups;
    }

    @Test
    public void theListShowsTheFeedAndRefreshExpandsItAgain() throws Exception {
        Podcast4545 list = list();
        // Row 0 is the newest episode, EPISODE2.
        assertEquals("Episode 2: The river path", adapter(list).getItem(0).title);
        assertEquals(EPISODE1, adapter(list).getItem(1).uri);
        int requests = Host.requests.get();
        // While a refresh runs, its action view stays expanded, and it collapses when the refresh
        // is done. A higher request count shows the feed was fetched again.
        shadowOf(list).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertTrue(Host.requests.get() > requests);
        assertEquals(2, adapter(list).getItemCount());
    }

    @Test
    public void anEpisodeOpensStreamsPausesResumesAndSeeks() throws Exception {
        Podcast4545_Episode episode = open(list(), 1);
        assertEquals("Episode 1: Harbour sounds", text(episode, R.id.title_text));
        // Row 1 is shown as the second of two tracks.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Boats and music from the harbour festival.", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        assertTrue(reach(PlaybackState.Playing, 1));
        assertTrue(player.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
        // Advances the main looper by 3 s of playback. The seek bar counts milliseconds, so it
        // must reach at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        assertTrue(reach(PlaybackState.Paused, 1));
        episode.findViewById(R.id.play).performClick();
        assertTrue(reach(PlaybackState.Playing, 1));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The change is reported with fromUser true, as a drag would be. 30000 ms is shown as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertTrue(Host.runUntil(() -> player.getPosition() >= 30000, 2000));
        assertEquals("0:30", text(episode, R.id.time_current));
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Fragment fragment = preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) fragment).findPreference("DEFAULT_PLAY_MODE");
        // The default play mode summary is "Stream". Setting DOWNLOAD changes both the summary and
        // PodcastPreferences.getDefaultPlayMode.
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        Podcast4545 list = list();
        Podcast4545_Episode episode = open(list, 0);
        // In download mode, Play on row 0 (EPISODE2) caches the file first and then plays it
        // locally. The list row's status text then begins with DOWNLOADED.
        episode.findViewById(R.id.play).performClick();
        assertTrue(reach(PlaybackState.Playing, 0));
        assertTrue(cache.hasCachedFile(EPISODE2) && player.isLocalPlayback());
        assertTrue(Host.runUntil(() -> ((TextView) ((RecyclerView) list.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status)).getText().toString().startsWith("DOWNLOADED"), 5000));

        // The episode screen takes group 0, with item id 17 stopping playback and 19 deleting the
        // cached file.
        episode.onContextItemSelected(item(0, 17));
        assertTrue(reach(PlaybackState.Stopped, 0));
        episode.onContextItemSelected(item(0, 19));
        assertTrue(Host.runUntil(() -> !cache.hasCachedFile(EPISODE2), 5000));
    }

    @Test
    public void aDownloadFinishedWhileAnotherEpisodePlaysKeepsTheShownEpisodesResumePoint() throws Exception {
        Podcast4545 list = list();
        // Group 14 on row 1 starts EPISODE1 playing. Three seconds later EPISODE2 is given a 5000
        // ms resume point.
        list.onContextItemSelected(item(14, 1));
        assertTrue(reach(PlaybackState.Playing, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        cache.setProgress(EPISODE2, 5000);
        Podcast4545_Episode episode = open(list, 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(Host.runUntil(() -> cache.hasCachedFile(EPISODE2), 5000));
        Host.runUntil(() -> false, 300);
        // After EPISODE2's download finishes and the screen settles, its resume point is still
        // 5000, not overwritten by the position of the episode that is playing.
        assertEquals(5000, cache.getProgress(EPISODE2));
    }

    @Test
    public void theEpisodeScreenStaysOnItsEpisodeWhenThePlayerMovesInAnotherPlaylist() throws Exception {
        Podcast4545_Episode episode = open(list(), 0);
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(null);
        // The other playlist reuses both URIs with other titles and another id. Playing its index
        // 1 plays EPISODE2, the same URI the episode screen shows, yet the screen keeps its own
        // episode's title.
        other.id = "Radio84790/radio_playlist_0";
        other.items.add(new AudioItem(EPISODE1, "Station 1", null, AudioItem.TrackType.FILE));
        other.items.add(new AudioItem(EPISODE2, "Station 2", null, AudioItem.TrackType.FILE));
        player.setPlaylist(other.build());
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1));
        assertTrue(reach(PlaybackState.Playing, 1));
        assertEquals("Episode 2: The river path", text(episode, R.id.title_text));
    }

    @Test
    public void theListsContextMenuDownloadsCancelsStreamsPausesStopsRewindsAndDeletes() throws Exception {
        Podcast4545 list = list();
        // Group 12 downloads row 1 and group 19 deletes the cached file again.
        list.onContextItemSelected(item(12, 1));
        assertTrue(Host.runUntil(() -> cache.hasCachedFile(EPISODE1), 5000));
        list.onContextItemSelected(item(19, 1));
        assertTrue(Host.runUntil(() -> !cache.hasCachedFile(EPISODE1), 5000));

        // Group 13 cancels the download just started for row 0. The file is checked at once, with
        // no wait.
        cache.downloadFile(EPISODE2, false);
        list.onContextItemSelected(item(13, 0));
        assertFalse(cache.hasCachedFile(EPISODE2));

        // Group 14 plays row 0, 16 pauses it, 18 rewinds it and 17 stops it. The rewind must bring
        // the position under 1000 ms and reset the 5000 ms resume point to 0.
        list.onContextItemSelected(item(14, 0));
        assertTrue(reach(PlaybackState.Playing, 0));
        list.onContextItemSelected(item(16, 0));
        assertTrue(reach(PlaybackState.Paused, 0));
        cache.setProgress(EPISODE2, 5000);
        list.onContextItemSelected(item(18, 0));
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(EPISODE2));
        list.onContextItemSelected(item(17, 0));
        assertTrue(reach(PlaybackState.Stopped, 0));
    }

    @Test
    public void theListsPlayerButtonsAndOptionsMenuDriveThePlayer() throws Exception {
        Podcast4545 list = list();
        list.findViewById(R.id.play).performClick();
        assertTrue(reach(PlaybackState.Playing, 0));
        list.findViewById(R.id.pause).performClick();
        assertTrue(reach(PlaybackState.Paused, 0));
        // Next moves to index 1 and plays it, prev returns to 0, and stop keeps the index at 0.
        list.findViewById(R.id.next).performClick();
        assertTrue(reach(PlaybackState.Playing, 1));
        list.findViewById(R.id.prev).performClick();
        assertTrue(reach(PlaybackState.Playing, 0));
        list.findViewById(R.id.stop).performClick();
        assertTrue(reach(PlaybackState.Stopped, 0));

        list.findViewById(R.id.play).performClick();
        assertTrue(reach(PlaybackState.Playing, 0));
        // The repeat menu item changes the player's own playlist. goto_current_track opens the
        // episode screen with TRACK_INDEX set to the current index, 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast4545_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(reach(PlaybackState.Stopped, 0));
    }

    @Test
    public void theContextMenuOffersWhatEachCacheStateAllows() throws Exception {
        Podcast4545 list = list();
        // Group ids offered for row 1 in each state: a fresh row gets 11, 12 and 14, a download in
        // progress only 13, a downloaded file with a resume point 15, 18 and 19, and a playing row
        // 16, 17, 18 and 19.
        assertEquals(List.of(11, 12, 14), offered(list, 1));
        cache.setStatus(EPISODE1, CacheState.DOWNLOADING);
        assertEquals(List.of(13), offered(list, 1));
        cache.setStatus(EPISODE1, CacheState.NONE);
        cache.downloadFile(EPISODE1, false);
        assertTrue(Host.runUntil(() -> cache.hasCachedFile(EPISODE1), 5000));
        cache.setProgress(EPISODE1, 4000);
        assertEquals(List.of(15, 18, 19), offered(list, 1));

        list.onContextItemSelected(item(15, 1));
        assertTrue(reach(PlaybackState.Playing, 1));
        assertEquals(List.of(16, 17, 18, 19), offered(list, 1));
    }

    @Test
    public void describeNowPlayingNamesTitleArtistAlbumAndDateThenTheUri() throws Exception {
        Podcast4545 list = list();
        // The method is private, so it is reached by reflection. The text is "Listening to "
        // followed by the title, with artist and album in parentheses, then the uri. An empty
        // title leaves only the uri, and a null item leaves the prefix alone.
        Method describe = Podcast4545.class.getDeclaredMethod("describeNowPlaying", AudioItem.class);
        describe.setAccessible(true);
        AudioItem item = new AudioItem(EPISODE1, "Harbour", null, AudioItem.TrackType.FILE);
        item.artist = "Host";
        item.album = "Season 1";
        assertEquals("Listening to Harbour (Host, Season 1) " + EPISODE1, describe.invoke(list, item));
        assertEquals("Listening to " + EPISODE2, describe.invoke(list, new AudioItem(EPISODE2, "", null, AudioItem.TrackType.FILE)));
        assertEquals("Listening to ", describe.invoke(list, (AudioItem) null));
    }
}
