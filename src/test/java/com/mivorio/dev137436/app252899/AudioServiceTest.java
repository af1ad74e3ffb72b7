/*
 * Drives AudioService through its action intents and its binder under Robolectric's shadow
 * MediaPlayer, which reads no file. In setUp, each URI a test plays gets media info of 1000 ms, so
 * endTrack's idle of 1100 ms ends the playing track. reach waits for a state, turns the recorded
 * broadcasts into readable names and clears them, so each assertion sees only what happened since
 * the previous reach. The cache map under audio_cache.dat is cleared before and after each test,
 * so a track streams unless a test registers a map.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app252899.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player as the screens use it: its intents and its binder, with media info for the stubs. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev137436.app252899.";
    private static final String EPISODE1 = "http://localhost:8045/audio/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8045/audio/episode2.wav";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private BroadcastReceiver receiver;
    private AudioService service;

    @Before
    public void setUp() {
        // /cache/episode2.wav is the local path the cache test plays, so it needs media info too.
        for (String uri : new String[] {EPISODE1, EPISODE2, "/cache/episode2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Clears any map an earlier test left registered, so playback streams by default.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        receiver = Host.record(broadcasts, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        app.startService(start);
        // Host.bind runs the queued start first, so the binder comes from the started instance.
        service = (AudioService) ((AudioBinder) Host.bind(start)).service.get();
    }

    @After
    public void tearDown() {
        Host.stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private static Playlist twoEpisodes() {
        // The playlist id is the one the saved-playlist test asks for by PLAYLIST_ID.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.id = "Podcast4545/podcast_playlist_0";
        b.items.add(new AudioItem(EPISODE1, "Episode 1", null, AudioItem.TrackType.FILE));
        b.items.add(new AudioItem(EPISODE2, "Episode 2", null, AudioItem.TrackType.FILE));
        return b.build();
    }

    private void send(String action, int index) {
        // Every action carries TRACK_INDEX; for pause and stop the tests pass 0.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /** Runs until the service reaches state, and returns the broadcasts of the way there. */
    private List<String> reach(PlaybackState state) throws Exception {
        // The state's name is the failure message, so a timeout says which state was never
        // reached.
        assertTrue(state.name(), Host.runUntil(() -> service.getState() == state, 10000));
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // STATE_CHANGED becomes the state, TRACK_CHANGED becomes "TRACK n" and
            // NOW_PLAYING_TEXT_CHANGED becomes the text; for example, playing index 0 gives TRACK
            // 0, Preparing, Episode 1, Playing.
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (name.equals("STATE_CHANGED")) {
                name = intent.getStringExtra(P + "extra.STATE");
            } else if (name.equals("TRACK_CHANGED")) {
                name = "TRACK " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                name = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
            seen.add(name);
        }
        // Cleared so the next reach returns only newer broadcasts.
        broadcasts.clear();
        return seen;
    }

    /** Lets the playing track run to its end. */
    private void endTrack() {
        // 1100 ms passes the 1000 ms duration, so the player's completion and the service's move
        // to the next track run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesMovesRepeatsAndStops() throws Exception {
        Playlist playlist = twoEpisodes();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK 0", "Preparing", "Episode 1", "Playing"), reach(PlaybackState.Playing));
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming() && service.isActive() && playlist.isCurrent(0));
        assertEquals(PlaybackState.Playing, playlist.playerState);
        assertEquals("Episode 1", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), 0);
        // A pause also broadcasts the position after the state.
        assertEquals(List.of("Paused", "POSITION_CHANGED"), reach(PlaybackState.Paused));
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), reach(PlaybackState.Playing));

        send(service.getNextAction(), 0);
        assertEquals(List.of("TRACK 1", "Preparing", "Episode 2", "Playing"), reach(PlaybackState.Playing));
        send(service.getPreviousAction(), 0);
        reach(PlaybackState.Playing);
        // Previous from index 1 goes back to index 0.
        assertEquals(0, service.currentIndex);

        // With ONE_TRACK, the end of track 0 replays track 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals(List.of("TRACK 0", "Preparing", "Episode 1", "Playing"), reach(PlaybackState.Playing));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, track 0 moves to 1, and the end of the last track wraps back to 0.
        endTrack();
        reach(PlaybackState.Playing);
        assertEquals(1, playlist.getCurrentIndex());
        endTrack();
        assertEquals(List.of("TRACK 0", "Preparing", "Episode 1", "Playing"), reach(PlaybackState.Playing));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, track 0 moves to 1, and the end of the last track stops with the no_track
        // text.
        endTrack();
        reach(PlaybackState.Playing);
        endTrack();
        assertEquals(List.of("Stopped", app.getString(R.string.no_track)), reach(PlaybackState.Stopped));

        send(service.getPlayAction(), 1);
        reach(PlaybackState.Playing);
        send(service.getStopAction(), 0);
        assertEquals(List.of("Stopped", app.getString(R.string.no_track)), reach(PlaybackState.Stopped));
        assertFalse(service.isActive());
        // After stop the service is inactive and reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playForASavedPlaylistLoadsItThroughTheManager() throws Exception {
        // Only the saved file holds the playlist; the play intent carries just its id, an index
        // and a PendingIntent to the manager's load intent, so the playlist must come through the
        // manager.
        new Playlist.PlaylistLoader(twoEpisodes()).save(app, "Podcast4545_playlist.json");
        Intent load = Podcast4545_PlaylistManager.createLoadIntent(app, "Podcast4545_playlist.json");
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Podcast4545/podcast_playlist_0")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast4545_PlaylistManager.getPreferencesName())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        reach(PlaybackState.Playing);
        assertEquals("Podcast4545/podcast_playlist_0", service.getPlaylist().id);
        assertEquals(EPISODE2, service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheUnlessCachingIsOff() throws Exception {
        AudioCacheMap cache = new AudioCacheMap();
        cache.setDownloaded(EPISODE2, true);
        cache.setPath(EPISODE2, "/cache/episode2.wav");
        // Registers a map that marks EPISODE2 downloaded at /cache/episode2.wav, so playing index
        // 1 is expected to be local and not streamed.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setPlaylist(twoEpisodes());
        send(service.getPlayAction(), 1);
        reach(PlaybackState.Playing);
        assertTrue(service.isLocalPlayback() && !service.isStreaming());

        // With caching off, the same track after a stop and a new play is expected to stream.
        service.setUseCache(false);
        send(service.getStopAction(), 0);
        send(service.getPlayAction(), 1);
        reach(PlaybackState.Playing);
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() throws Exception {
        // Setting EPISODE2 as the data source throws an IOException in the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE2), new java.io.IOException("gone"));
        service.setPlaylist(twoEpisodes());
        send(service.getPlayAction(), 1);
        assertTrue(Host.runUntil(() -> !broadcasts.isEmpty(), 5000));
        // Checks the last broadcast before reach clears the list: the error names the track's
        // title.
        assertEquals(app.getString(R.string.error_playing, "Episode 2"), broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("Stopped", app.getString(R.string.no_track), "ERROR"), reach(PlaybackState.Stopped));
    }
}
