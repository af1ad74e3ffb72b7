package com.mivorio.dev137436.app252899;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer: a stream, an asset, a device file, or the
 * copy that the audio cache has downloaded. Screens bind to it and start it with its actions; it
 * reports through local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Player states; the STATE extra carries the name. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev137436.app252899.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /** The audio cache that the screens make active: a downloaded track plays from it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL = "audio_playback";

    /** The running instance, for the playlist managers' callbacks. */
    private static volatile AudioService running;

    /** The screen's player that plays: 2 the podcast, 3 the radio. */
    public int playerType = 2;
    /** Index in the playlist of the playing track, -1 for none. */
    public int currentIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean useCache = true;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int seekOnPrepared;
    /** TITLE of the PLAY that started the playback, shown in the notification. */
    private String title;
    /** A PLAY that waits for its playlist from the manager: its id, track and position. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * The manager has loaded a playlist (on its worker thread). A PLAY that waits for it takes it
     * and plays the asked track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingSeek);
                }
            }
        });
    }

    /**
     * The manager has expanded a playlist; it hands over the expanded one. The screens give the
     * service that playlist themselves, so there is nothing to do.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(player.getCurrentPosition());
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START only binds: nothing to do.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (from SEEK_TO). A PLAY for a playlist the service does not hold fires
     * PLAYLIST_LOAD_INTENT and plays once the manager hands the playlist over; a PLAY of the
     * track under way seeks and resumes it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (intent.hasExtra(PREFIX + "extra.TITLE")) {
            title = intent.getStringExtra(PREFIX + "extra.TITLE");
        }
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seekTo;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        if (prepared && playlist != null && index == currentIndex && currentItem != null && currentItem.isSameItem(playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground(R.id.audio_playback_notification, buildNotification());
            }
            return;
        }
        play(index < 0 ? 0 : index, seekTo);
    }

    /**
     * Starts the playlist's track at index: the cached copy when caching is on and there is one,
     * else the asset, the device file or the stream.
     */
    private void play(int index, int seekTo) {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = useCache ? AudioCacheService.findCacheMap(CACHE_FILENAME) : null;
            streaming = false;
            if (cache != null && cache.isDownloaded(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.assetFolder) ? item.uri : playlist.assetFolder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            }
            Intent changed = broadcast("TRACK_CHANGED");
            changed.putExtra(PREFIX + "extra.TRACK_INDEX", index);
            broadcastManager.sendBroadcast(changed);
            setState(PlaybackState.Preparing);
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
        stopForeground(true);
        stopSelf();
    }

    /** Stops after a track cannot be played, and says so. */
    private void fail() {
        String name = currentItem != null ? (TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title) : "";
        stop();
        broadcastError(getString(R.string.error_playing, name));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /** At the end of a track, the next one as the repeat mode and order say, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                .setContentText(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            // Opens the screen that owns the playlist at the playing track.
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", currentIndex);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.uri : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; its current index is the playing track's.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        currentIndex = newPlaylist != null ? newPlaylist.getCurrentIndex() : -1;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /**
     * A screen has changed the playlist (or what is cached of it): the state goes out again, so
     * every screen repaints from it.
     */
    public void setPlaylistChanged(boolean changed) {
        if (changed) {
            setState(state);
        }
    }

    /**
     * @param useCache False to stream remote tracks even when the cache holds them.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * @return The track being played (or paused, or last played), null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return True while a track is preparing, playing or paused.
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return True while a track plays from the network.
     */
    public boolean isStreaming() {
        return streaming && isActive();
    }

    /**
     * @return True while a track plays from the device: an asset, a file or the cached copy.
     */
    public boolean isLocalPlayback() {
        return !streaming && isActive();
    }

    /**
     * @return Position in ms, -1 when nothing is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return Length in ms, -1 when nothing is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            seekOnPrepared = position;
        }
    }

    /**
     * @return The track's title (else its uri), or the no-track text when nothing plays.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
