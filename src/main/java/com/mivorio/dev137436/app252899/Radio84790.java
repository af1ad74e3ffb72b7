package com.mivorio.dev137436.app252899;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both the click and long-click listener
 * passed to the PlaylistListeners adapter, so row taps and row context menus come back to methods
 * of this activity.
 */
public class Radio84790 extends MivorioActivity implements View.OnClickListener, PlaylistListeners.PlaylistClickListener, PlaylistListeners.PlaylistLongClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; it is only consulted by
     * isParentReachable for the "material" feature.
     */
    private static MivorioActivity.FeatureChecker compatHelper = new MivorioActivity.FeatureChecker();
    /**
     * Minus one means the name resource has not been looked up yet; onCreate resolves it once and
     * the share actions use it to build the fallback text when no track text is available.
     */
    int appNameRes = -1;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set when the binder connects and cleared only in onDestroy; between bind and connect it is
     * null, so every control path checks it before sending an intent or reading playback state.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Null whenever the cache service is not connected; the download and delete context actions
     * then fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Text fields of the track-info dialog. They are written by showTrackInfoDialog, read by
     * refreshTrackInfoViews and written to and read back from the instance state so the dialog can
     * be rebuilt after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows and restored by a posted scrollTo when the views are refreshed.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up while progress dialog 3 is open; onPrepareDialog
     * reads it to choose a loader, and a restored non-null value makes onCreate treat a lookup as
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled;
     * refreshTrackInfoViews only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream URI equal to this value is not queried again and its info dialog is shown with
     * empty statistics; volatile so a write from another thread is seen by the UI thread's
     * comparison in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled per track so cancellation stops
     * the walk early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text put in the title view, kept so it can be saved and restored with the instance
     * state and compared with the no-track text when playback stops.
     */
    private String statusText;
    private CacheStatusProvider cacheStatusProvider;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; it decides between building the playlist directly and loading the saved file, and
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * Minus one means no set-as-sound request is waiting. Together with pendingTrackIndex it
     * carries the request across the permission dialog or the system write-settings screen, whose
     * callbacks do not say which track was chosen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recycler;
    private Playlist playlist;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint used for the player buttons and text until applyThemeColors resolves the toolbar
     * theme's foreground colour.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService returns so onStart and playTrack do not bind a
     * second time before onServiceConnected runs; onStop unbinds when either flag is set because a
     * bind request is outstanding in both cases.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * These four flags gate both the context-menu entries added in onCreateItemContextMenu and
     * their handlers in onContextItemSelected; while false neither the entry nor its action is
     * available.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Controls whether onCreateOptionsMenu shows the share item as an always-visible action with
     * an icon or removes it from the menu.
     */
    private boolean showShareOption = false;
    private View trackInfoView;
    /**
     * Flipped on every Blinker tick so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Null until the options menu is built with needRefresh set; showRefreshAction and
     * hideRefreshAction expand or collapse its action view only when it exists.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * carried through the instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can replay it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * A Handler created with no arguments is tied to the looper of the thread that constructs the
     * activity, so loader callbacks posted through it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready;
     * retainingInstance is raised while a non-configuration instance is being retained and reset
     * in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or minus one for none; it is
     * consumed by whichever of the service connection or updatePlaylistView finds both playlist
     * and service first, then reset to minus one.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; on connect it syncs the UI with the service, reconciles the
     * service's playlist with this screen's playlist and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder) binder;
            // The service instance is taken from the binder's reference; the checks below guard
            // against it being null.
            audioService = (AudioService) audioBinder.service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the title, time and buttons reflect
            // whatever the service is already doing.
            updateNowPlaying();

            // A paused service that is playing this screen's playlist makes the time display blink
            // straight away, matching what the Paused broadcast would do.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Three cases: the service holds the same non-empty playlist, so this screen adopts
            // the service's instance to share its current index and state; the service holds
            // nothing, so it is given this screen's playlist; or it holds a different playlist,
            // which is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isCachedFileSupported());
                        // The adapter must switch to the adopted instance too, otherwise the rows
                        // would show the replaced object's current track.
                        PlaylistListeners adapter = (PlaylistListeners) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isCachedFileSupported());
                }

                // An explicit track from the launching intent wins over a plain auto-play request;
                // both flags are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it stores the service and loads this screen's
     * cache file after choosing the active cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder audioBinder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) audioBinder.service.get();
            cacheBound = true;
            // The active cache is chosen before loadCache so the loaded entries go into that
            // cache.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio84790_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache status provider is dropped along with the cache service.
            cacheStatusProvider = null;
        }
    };
    /**
     * Ticks the time view between visible and invisible; started when playback of this playlist
     * pauses and stopped on Playing, Stopped and Preparing, which also force the view back to
     * visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Once a second copies the service position into the seek bar and time text, and reposts
     * itself only while the service reports playing, so it ends by itself after pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of minus one means the service has no position yet, shown as
                    // 0:00; otherwise FormatUtils formats the position.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                } else {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTime(FormatUtils.formatTime(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Its false result is what the service connection passes to setUseCache, so cached-file
     * playback stays off for this screen.
     */
    private static boolean isCachedFileSupported() {
        return false;
    }

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are non-empty in parentheses, plus the URI for remote items; with no title the URI
     * alone is used, and with neither the result is empty rather than a listening_to sentence.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title Morning, no album, artist Band, year 1999 gives "Morning (Band,
                // 1999)"; with only a year it gives "Morning (1999)"; with none of the three the
                // parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    String detailedTitle = title + " (";
                    if (hasAlbum) {
                        detailedTitle += album;
                        if (hasArtist) {
                            detailedTitle += ", " + artist;
                            if (hasYear)
                                detailedTitle += ", " + year;
                        } else if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        detailedTitle += artist;
                        if (hasYear)
                            detailedTitle += ", " + year;
                    } else if (hasYear) {
                        detailedTitle += year;
                    }
                    detailedTitle += ")";
                    title = detailedTitle;
                }

                // Remote items get their URI appended after a space so the shared text carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // The empty string tells callers there was nothing to describe, and they substitute the
        // app-name sentence.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access is confirmed: it needs
     * storage write permission, asking for it (with a rationale dialog if the system suggests one)
     * and otherwise acting at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        // Stored first because the permission result arrives in onRequestPermissionsResult, which
        // only receives the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int myPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (myPerm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with the stored request code; Cancel or dismissing
                // the dialog drops the pending request so a later result cannot act on a stale
                // track.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio84790.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(Radio84790.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so the request code is translated to its sound type
            // here; an unknown code does nothing, and the pending values are cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.LOAD", null, this, Radio84790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Radio84790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track-info lookup: clears the lookup state, then on the UI thread closes the
     * progress dialog, fills the trackInfo fields from the item and optional listener statistics
     * and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            // Posted because loader callbacks and error paths call this, and dialog work must
            // happen on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // Statistics are compared by reference with ListenerStats.empty(), so the
                    // shared empty value and null both lead to a dialog with only the title and
                    // description.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Append the stream's current song, if it reports one, to the track title
                        if (stats.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + stats.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; the remaining lines format current
                        // and unique listeners, peak, maximum and bitrate, one per line using the
                        // platform line separator.
                        shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so values from an earlier lookup are not
                    // shown; refreshTrackInfoViews hides rows whose field is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup starts the description at the top rather than at a scroll
                    // position saved for an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a station's statistics to the track-info dialog, as the loaders' results are.
     */
    void enqueueStatsProcessing(AudioItem item, ListenerStats stats) {
        showTrackInfoDialog(item, stats);
    }

    /**
     * Drops the finished track-info lookup.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Starts fresh track info at the top of the dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the play order to this screen's playlist and to the service's playlist, which may be
     * a different object, then stores it under PLAYLIST_MODE with a synchronous commit; a null or
     * empty message shows no toast, which is how the options menu uses it.
     */
    private void setPlaybackMode(Playlist.PlayOrder mode, String message) {
        if (playlist != null)
            playlist.playbackMode = mode;

        Playlist audioPlaylist;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;

        if (audioPlaylist != null)
            audioPlaylist.playbackMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaybackMode for the repeat mode: the service is told through
     * setRepeatMode, the local playlist field is set, and the mode is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Uses one click listener for both OK and Cancel, so the listener must switch on which button
     * was pressed; a back press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        mBuilder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Shows the pause button only when the service is playing this screen's playlist and the play
     * button in every other case; showPlay being true is the case where pause is the visible
     * button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay;

        if (isPlaying && isPlaylistActive())
            showPlay = true;
        else
            showPlay = false;

        // Button views are looked up lazily because the controls come from a ViewStub that may not
        // have been inflated.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reports whether the cache service maps the URI to a file that exists on disk; without a
     * connected cache service or with a null or empty URI it answers false.
     */
    private boolean isCachedFileAvailable(String uri) {
        if (audioCacheService != null && uri != null && uri.length() > 0)
            return new File(audioCacheService.getCachedPath(uri)).exists();
        return false;
    }

    /**
     * Any non-null URI counts as new while lastBadHtml is null; a null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not change system settings: after
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes with the stored request code and track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app252899"));
                        startActivityForResult(intent, 50);
                        break;

                    // Cancel clears the pending request so onActivityResult has nothing stale to
                    // resume.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; when the service has no playlist the
        // new one is simply attached.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();

                // When the service's playlist differs in content from the current one, it must
                // still be the same playlist by identity for the new one to be attached; a
                // different playlist makes the method return and leaves the service untouched.
                if (!audioPlaylist.contentEquals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's current index is trusted only if it still points at the item
                    // the service is playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by its URI.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(audioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, including minus one, leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist takes over the service's playback state so the list shows the
                // right playing or paused row.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast object so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A customColor of minus one means take the foreground colour from the toolbar theme
     * attribute; any other value is used as is. The accent colour falls back to that colour, then
     * the play, pause and stop buttons and the two text views are tinted.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme defines no toolbar theme, so the previous
            // themeColor is kept.
            if (toolbarTheme != 0) {
                themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainAttributes(this, toolbarTheme));
            }
        } else {
            themeColor = customColor;
        }

        themeAccentColor = themeColor;
        int accentTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            themeAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.obtainAttributes(this, accentTheme), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(themeColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(themeColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Validates in order that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream, then starts SetRingtoneService with the item, the
     * playlist's asset folder and the sound type; each failed check shows its own long toast.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony cannot use a ringtone
                        if (hasTelephony() || type != 1) {
                            // The service receives the asset folder as well as the item because
                            // asset tracks store a path relative to that folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is cached after the first lookup; onStop does not clear it, unlike the title
     * view.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * Starts playback of one row: sets the current index, then hands this playlist to the service
     * and sends the play action with that index. The item is read from the adapter, so nothing
     * plays before updatePlaylistView has attached one.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistListeners adapter = (PlaylistListeners) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying write the service's
            // now-playing text, since it only sets the title when the view is not cached.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then updates the UI, otherwise the UI is updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the text in statusText as well, so it survives recreation through the instance state
     * and can be compared with the no-track text later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only types 1, 2 and 4 are valid and map to the ringtone, notification and alarm names; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Always produces radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Replaces the manager's current playlist with an empty expander shell carrying this screen's
     * id and modes, then asks the manager service to fill it from the four track resource arrays
     * and save it to the JSON file; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84790_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio84790/radio_playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        // Set before startService so the manager service finds the shell when it handles the
        // expand action.
        Radio84790_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84790_track_files);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84790_track_titles);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84790_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84790_track_types);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Radio84790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until the EXPANDED or ERROR broadcast collapses it again.
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll position, then runs any pending auto-play.
     */
    private void updatePlaylistView() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistListeners(this, this, this, playlist));
        } else {
            PlaylistListeners adapter = (PlaylistListeners) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on a different
            // playlist; because && binds tighter than ||, a service paused on this very playlist
            // is left alone. The request is consumed whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returning here keeps autoPlayPending untouched when no auto-play was asked for.
                if (!autoPlayPending)
                    return;

                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file is named after the audio activity key, so the modes stored here are kept outside
     * the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app252899.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlayOrder getPlaybackMode() {
        // mode starts as null, so the check always passes and the mode comes from this playlist,
        // else from the service, else SEQUENTIAL.
        Playlist.PlayOrder mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playbackMode;
            else if (audioService != null)
                mode = audioService.getPlaybackMode();
            else
                mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (minus one), together
     * with the playlist's player state and current track, with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds this screen's playlist; receivers and UI
     * updates use it to ignore playback of other playlists.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no special grant, so only newer versions
        // ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of NONE reports a
     * device without it, which hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Shows the refresh progress now, or once the refresh menu item exists
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the parked request so a later menu rebuild does not show progress for a finished
     * refresh.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time, ticker and play/pause buttons, but only while the service
     * is playing this screen's playlist; an inactive service shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? FormatUtils.formatTime(position) : "0:00");

                // Starts the once-a-second ticker, which stops itself when playback stops.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressTicker, 1000L);
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this screen's playlist as the manager's current playlist before starting the save
     * action, since the save works from that shared playlist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.SAVE", null, this,
                Radio84790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Radio84790_playlist.json");
        Radio84790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id carries the row position, which
        // onContextItemSelected reads back; invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, as setAsRingtoneOrSound refuses
            // ringtones without it.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up button is enabled only when the shared checker reports the material feature.
        return compatHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen; the decision rests
        // on canWriteSettings rather than resultCode. If access is now allowed the stored request
        // continues to the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons. Play hands this playlist to the service and plays its
     * current index; prev and next go through the service when it is playing this playlist, and
     * otherwise only move the local current track and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play action asks for track 0.
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, shuffle included, switches back to SEQUENTIAL.
            if (getPlaybackMode() == Playlist.PlayOrder.SEQUENTIAL)
                setPlaybackMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back; with no playlist the current mode is
            // treated as OFF, so the first tap sets ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items with no id are not track actions and go to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int groupId = item.getGroupId();

        // The group id selects the action and the item id is the track position. Groups 6 (info),
        // 1 to 3 (sound types) and 4 (share) are the ones onCreateItemContextMenu adds.
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Opening dialog 3 triggers onPrepareDialog, which starts the lookup for
                    // gettingTrackInfoItem.
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        gettingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm share one path: settings access first, then
                    // the storage permission step inside requestSetAsSound; request codes 1 to 3
                    // are kept through both.
                    if (canWriteSettings())
                        requestSetAsSound(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetAsSound(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetAsSound(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Falls back to the app-name sentence when the item has neither title
                            // nor URI.
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download with auto-play: builds a play intent for the track and wraps it in a
            // PendingIntent that the cache service can fire once the file is cached, together with
            // an intent that reloads the saved playlist.
            case 11:
                // Download, then play once cached
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                        PendingIntent autoplayIntent, loadPlaylistIntent;
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents differing only in extras would otherwise match
                        // and overwrite one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String titleForSave = playlistItem.title;

                        Intent intentPlay = new Intent("com.mivorio.dev137436.app252899.audio.action.PLAY", null, this, AudioService.class);
                        intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", id);
                        intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_ID", currentPlaylist.id);
                        intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_MANAGER_PREFIX", Radio84790_PlaylistManager.getPreferencesName());
                        if (titleForSave != null && !titleForSave.isEmpty())
                            intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.TITLE", titleForSave);
                        Intent loadPlaylistServiceIntent = Radio84790_PlaylistManager.createLoadIntent(this, "Radio84790_playlist.json");
                        loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistServiceIntent, 0);
                        intentPlay.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        autoplayIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);

                        if (autoplayIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent carrying the
                            // auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileWithAutoplay(playlistItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intentDownload = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", playlistItem.uri);
                                intentDownload.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", true);
                                intentDownload.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intentDownload);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    // Live streams and items that are not downloadable are skipped, matching the
                    // download-with-auto-play case.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intentDownload = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", playlistItem.uri);
                            intentDownload.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
                            startService(intentDownload);
                        } else {
                            audioCacheService.downloadFile(playlistItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                        audioCacheService.cancelDownload(playlistItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from this
            // screen's playlist; any other row is ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resetting the current track also seeks the service to 0; for any other track only
            // the stored cache progress is cleared, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent intentDelete = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intentDelete.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", playlistItem.uri);
                            startService(intentDelete);
                        } else {
                            audioCacheService.deleteCache(playlistItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the selection, even when its guard did nothing.
        return true;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons and list, restores saved
     * state, reads the auto-play extra, then either waits for a playlist manager job already
     * running, starts loading the saved file, or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84790_activity_title);

        // Inflate player controls if there's a ViewStub
        ViewStub audioPlayerView = (ViewStub) findViewById(R.id.music_controls);
        if (audioPlayerView != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the id they have in their
            // own layout.
            audioPlayerView.setLayoutResource(R.layout.radio_controls);
            audioPlayerView.setInflatedId(View.NO_ID);
            View playerView = audioPlayerView.inflate();
            if (playerView == null)
                audioPlayerView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getNameRes(this);

        // A lookup counts as pending if the info dialog was showing or an item was still being
        // looked up; this later shortens the allowed age of the saved playlist.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key LastBad7Html matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also re-caches the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager job still running, for example across recreation, is not started again; its
        // broadcast delivers the playlist. Only a fresh start recomputes expandability, since a
        // restored instance already carries it.
        if (Radio84790_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio84790_track_types, R.array.Radio84790_track_files);
            }
            if (Radio84790_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84790_track_types, R.array.Radio84790_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog accepts a saved file up to
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, old; with the info dialog pending the
                // maximum age is 0.
                long maxCacheTimeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFromFile(maxCacheTimeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio84790/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio84790_track_files,
                                        R.array.Radio84790_track_titles,
                                        R.array.Radio84790_track_descriptions,
                                        R.array.Radio84790_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playbackMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdUtils.loadBannerAd(this, adHolder);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Minus one applies the toolbar theme's colour until onToolbarSwatchReady supplies a
        // swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog whose view is kept in trackInfoView
     * for refreshing, and 3 is the indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the loader and removes dialog
                        // 3, so the next showDialog(3) builds a new one and onPrepareDialog starts
                        // a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is kept only when showShareOption is set; the refresh item is kept only while
     * needRefresh is set, and a progress request parked before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured before showRefreshAction so the parked request can expand its
        // action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same holder used in onCreate.
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdUtils.loadBannerAd(this, adHolder);
    }

    /**
     * Cancels any running track-info loader and drops the service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing text when it is
     * active, else from this playlist's current item, else from the app name; the shuffle items
     * leave handled false so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no-track placeholder is not shared; the remote item's URI is
                    // still appended after it when present.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0)
                                text += " ";

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatNowPlaying(currentItem);
                }

                // Example: with no active service and no current track the text becomes the
                // listening_to sentence built around the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so updatePlaylistView can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can put it back when
        // the playlist is shown again.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields while it is showing.
     */
    void refreshTrackInfoViews() {
        // Each of the artist, album, year, statistics and description sections shows its heading,
        // divider line and text only when its field is non-empty, and hides all three otherwise;
        // the title falls back to the no-title string.
        if (showingTrackInfo && trackInfoView != null) {
            View rowView;
            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            rowView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (rowView != null)
                    rowView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null)
                    rowView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            rowView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (rowView != null)
                    rowView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null)
                    rowView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            rowView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (rowView != null)
                    rowView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null)
                    rowView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            rowView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (rowView != null)
                    rowView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null)
                    rowView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            rowView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (rowView != null)
                    rowView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs on a later turn of the UI thread, after the
                    // new description text has been laid out, instead of being applied before its
                    // height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (rowView != null)
                    rowView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 refreshes its views from the trackInfo
     * fields, and dialog 3 starts the lookup that will end in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;

            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams use MetadataLoader unless their URI equals lastBadHtml, in
                    // which case the dialog is shown with empty statistics without querying again.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoLoaderListener streamListener = new TrackInfoLoaderListener() {
                                @Override
                                public void onTrackInfoLoaded(ListenerStats stats) {
                                    showTrackInfoDialog(item, stats);
                                }
                            };
                            MetadataLoader loader = new MetadataLoader(streamListener);
                            trackInfoTask = loader;
                            loader.execute(new String[] {item.uri});
                        } else {
                            showTrackInfoDialog(item, ListenerStats.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoLoaderListener listener = new TrackInfoLoaderListener() {
                            @Override
                            public void onTrackInfoLoaded(ListenerStats stats) {
                                showTrackInfoDialog(item, stats);
                            }
                        };
                        // Assets are read through an AssetFileDescriptor; other items use
                        // RemoteInfoLoader with their URI. In every case the same listener
                        // forwards the result to showTrackInfoDialog.
                        if (item.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.assetFolder;
                                // Example: asset folder sounds and URI a.mp3 give sounds/a.mp3; a
                                // null or empty folder leaves the URI as the asset path.
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoLoader streamLoader = new RemoteInfoLoader(listener);
                            trackInfoTask = streamLoader;
                            streamLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, dialog 3 is removed on a later turn of the UI
                    // thread rather than while showDialog is still preparing it.
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsSound and map to sound types 1, 2 and 4; the
     * track comes from pendingTrackIndex because the result carries none. An empty grantResults
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, granted or not, so a stale track
        // cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists re-read the manager's status: EXPANDED triggers a new
        // expansion and SAVED reloads the file with a maximum age of a day; any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();

            PlaylistStatus status = Radio84790_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is passing an instance across a configuration change; onPause
        // resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read live from the dialog's
     * scroll view only while it is showing, and the lookup item is stored only when present, so a
     * restore without it reads null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is re-read on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action unless a binding exists or is in progress;
        // onServiceConnected then syncs the UI and the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252899.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, matching onStop, which
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252899.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates immediately in case the service was already bound and playing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Radio84790_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only serviceBinding is set is needed because bindService was already
        // called; both flags are reset so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updateNowPlaying rewrite the title from
        // the service after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch colour of minus one means none is available, leaving the controls' background
        // as it was; the text colour is passed on, where minus one again means use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlHolder != null)
                controlHolder.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the controls in step with service broadcasts, ignoring every broadcast while the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    // Stop resets the seek bar and time, stops any blinking with the time left
                    // visible, and blanks the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the upcoming track's text and the pause button at once and
                    // resets the position display before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.SEEK_POSITION", 0);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }

            } else if ("com.mivorio.dev137436.app252899.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, new text
                // is replaced by a blank title unless the title already shows the no-track string.
                // Example: stopped with title Jazz FM and new text Song A gives a blank title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app252899.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast with no message changes
                // nothing.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app252899.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded or expanded playlists become the active
     * playlist and are handed to the service, a missing save triggers an expansion, and an
     * expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded, now's the time to activate it

                boolean sameAudio = true;
                // sameAudio is false when there is no service or the service holds a different
                // non-null playlist; a service holding no playlist counts as the same.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameAudio = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the new playlist keeps the old playlist's
                // play order while its repeat mode is reset to OFF.
                Playlist.PlayOrder shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio84790_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;

                    // Attached before the view is refreshed so updatePlaylistView's auto-play
                    // check compares against the service's updated playlist.
                    attachPlaylistToService(playlist);

                    updatePlaylistView();

                    // The loaded playlist is written back to the JSON file straight away.
                    savePlaylistToFile();

                    if (sameAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not previously saved, so expand now
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded, now's the time to activate it

                boolean sameAudio = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameAudio = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio84790_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    updatePlaylistView();

                    // No save follows here because the expand request already asked the manager to
                    // save after expanding.
                    if (sameAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Progress is collapsed whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING collapses the refresh progress; other error statuses
                    // leave the screen unchanged.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track of this playlist with the files on
     * disk and the service's playback state, returning whether any record changed so onPostExecute
     * can redraw the list; it runs off the UI thread and reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // Computed once per run: storage availability decides whether cached files can
                // count as present, and network availability decides whether queued downloads may
                // start.
                boolean downloadsAllowed = NetworkState.isStorageAvailable();
                boolean queuedAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When this playlist is not the one playing, the playing item is the empty
                    // item so no track matches it.
                    AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked for each track so a cancel from onStop stops the walk between
                        // tracks.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cache = audioCacheService.getCacheItem(trackUri);
                                // A cached entry whose file is gone, or cannot be checked because
                                // storage is unavailable, loses its cached flag; a DOWNLOADED
                                // entry without the flag gets it when the file exists and is reset
                                // to NONE otherwise.
                                if (cache.cached) {
                                    boolean fileExists = (downloadsAllowed && isCachedFileAvailable(cache.fileName));
                                    if (!fileExists) {
                                        audioCacheService.setCacheFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCache = (downloadsAllowed && isCachedFileAvailable(cache.fileName));
                                    if (hasCache) {
                                        audioCacheService.setCacheFlag(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cache.status;

                                // Queued entries start downloading when the network allows, for
                                // downloadable non-live tracks; entries marked STREAMING or
                                // PLAYING that are not the track being played are set to STOPPED.
                                switch (cacheState) {
                                    case QUEUED:
                                        if (queuedAllowed) {
                                            if (item.isDownloadable() && !item.trackType.isLiveStream())
                                                audioCacheService.downloadFile(item.uri, false);
                                        }
                                        break;
                                    case STREAMING:
                                    case PLAYING:
                                        if (!playlistPlaying || !isPlayingItem) {
                                            audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // The track the service is playing from this playlist is forced to
                            // STREAMING, PLAYING or PAUSED to match the service; a stopped service
                            // forces no state.
                            if (playlistPlaying && isPlayingItem) {
                                CacheItem.CacheState forceState = null;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        forceState = CacheItem.CacheState.STREAMING;
                                    else
                                        forceState = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    forceState = CacheItem.CacheState.PAUSED;
                                }

                                if (forceState != null) {
                                    audioCacheService.setStatus(trackUri, forceState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run, and no
                    // playback states are touched.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cache = audioCacheService.getCacheItem(trackUri);
                                if (cache.cached) {
                                    boolean hasCache = (downloadsAllowed && isCachedFileAvailable(cache.fileName));
                                    if (!hasCache) {
                                        audioCacheService.setCacheFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCache = (downloadsAllowed && isCachedFileAvailable(cache.fileName));
                                    if (hasCache) {
                                        audioCacheService.setCacheFlag(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The boxed result of doInBackground; the list is redrawn only for a run that finished
            // without cancellation and changed something.
            Boolean updated = (Boolean) arg;
            if (!isCancelled() && updated && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
