/*
 * Shows a podcast's episode list and lets the user play, stream, download, delete, share or set
 * episodes as ringtones, working through two bound services: AudioService for playback and
 * AudioCacheService for downloaded files. The episode Playlist is either built directly from four
 * resource arrays or loaded, expanded and saved to a JSON file by Podcast4545_PlaylistManager,
 * which hands the result back through its static current playlist and a local broadcast. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves, cancels
 * background work, unbinds and unregisters them, so every service and receiver reference is valid
 * only between those two calls. When the audio service connects, the activity either adopts the
 * service's copy of the same playlist or gives the service its own. A background CacheRefreshTask
 * brings each track's cache flag and playback status into line with the files on disk and the
 * player's state, then redraws the list.
 */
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons and as both the click and the long-click
 * listener passed to the PlaylistListeners adapter in refreshTrackList.
 */
public class Podcast4545 extends MivorioActivity implements View.OnClickListener, PlaylistListeners.PlaylistClickListener, PlaylistListeners.PlaylistLongClickListener
{
    /**
     * Shared by all instances; when true, the download entries of the track context menu may be
     * offered, subject to the track's current cache status.
     */
    private static boolean allowDownloadAction = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * feature.
     */
    private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle: the progress dialog
     * is shown while track metadata loads, then removed and replaced by the info dialog.
     */
    static final int INFO_DIALOG = 2;
    static final int GETTING_FILE_INFO_DIALOG = 3;

    /**
     * Construct a pending intent that starts the audio service playing the given track.
     * @param context Context in which to create the pending intent.
     * @param parentPlaylist Playlist holding the track. Can be null.
     * @param playIndex Index of track in playlist to play.
     * @param descriptiveTitle Descriptive title for the playlist being played. Can be null or empty.
     * @param intentRequestCode Request code for the pending intent.
     * @return The pending intent to use to start playback of the given track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist parentPlaylist, int playIndex, String descriptiveTitle, int intentRequestCode)
    {
        // With flags 0, Android returns an existing PendingIntent when the request code and intent
        // match one already issued, keeping that one's old extras, so callers pass a fresh code
        // from RequestCodes.next() to keep each track's extras.
        return PendingIntent.getService(context, intentRequestCode, buildPlayIntent(context, parentPlaylist, playIndex, descriptiveTitle), 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService carrying the track index, the player type
     * value 2 used throughout this activity, and a pending intent the service can use to reload
     * this playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist parentPlaylist, int playIndex, String descriptiveTitle)
    {
        Intent playIntent = new Intent("com.mivorio.dev137436.app252899.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", playIndex);
        playIntent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries no playlist id, only the index and the other
        // extras.
        if(parentPlaylist != null)
        {
            playIntent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_ID", parentPlaylist.id);
        }
        // The preference name comes from the playlist manager itself, so the service and the
        // manager read the same stored data.
        playIntent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_MANAGER_PREFIX", Podcast4545_PlaylistManager.getPreferencesName());
        // A null or empty title adds no extra at all rather than an empty string.
        if(descriptiveTitle != null && !descriptiveTitle.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev137436.app252899.extra.TITLE", descriptiveTitle);
        }
        // Lets the audio service reload this activity's playlist.
        Intent loadPlaylistIntent = Podcast4545_PlaylistManager.createLoadIntent(context, "Podcast4545_playlist.json");
        // The nested pending intent gets its own new request code so it never collides with
        // another pending intent built here.
        playIntent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return playIntent;
    }

    /**
     * Build the share text for a track.
     * @param item Track to describe.
     * @return Text showing the name of the track.
     */
    private String describeNowPlaying(AudioItem item)
    {
        // Builds the text as title, an optional parenthesised list of artist, album and date, then
        // the URI, and wraps it in the listening_to string; for title "Ep 1", artist "A" and no
        // album or date the wrapped text is "Ep 1 (A) " followed by the URI, and a null item gives
        // an empty description.
        String trackDescription = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // non-empty, so a title with none of them is followed directly by the URI.
                if(haveArtist || haveAlbum || haveDate)
                {
                    title += " (";
                    // Fields are joined with ", " in the fixed order artist, album, date, and each
                    // branch handles the case where the earlier fields are missing so no leading
                    // comma appears.
                    if(haveArtist)
                    {
                        title += artist;
                        if(haveAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if(haveDate)
                        {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date without a time, formatted for this activity's locale.
                            Date d = DateParser.parse(date);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(haveAlbum)
                    {
                        title += album;
                        if(haveDate)
                        {
                            Date d = DateParser.parse(date);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(haveDate)
                    {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so the description is the title, one
                // space, then the item's URI.
                trackDescription = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                // Without a title only the URI is used, and when that is empty too the description
                // stays empty.
                if(item.uri != null && item.uri.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when the description is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * -1 means not yet read; onCreate fills it from AppUtils, and the share actions pass it to
     * AppUtils.getShareName.
     */
    int accentColor = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created once by setRepeatMode and reused, so quick repeated taps replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    // Playlist object that holds the audio items to be played and their state.
    private Playlist playlist;

    // Bound audio service, used to play, pause, etc.
    private AudioService audioService;

    // Whether we have bound to the audio service.
    private boolean audioBound = false;
    // Set to true when bindService() called, to prevent multiple calls to bindService().
    private boolean audioBindRequested = false;

    // Flags indicating whether the ringtone and share context menu items are allowed.
    private boolean ringtoneAllowedMenu1 = false;
    /**
     * These flags gate the ringtone groups 1 to 3 and the share group 4 in onContextItemSelected,
     * and shareAllowed also decides whether the share entry is added to the track context menu.
     */
    private boolean ringtoneAllowedMenu2 = false;
    private boolean ringtoneAllowedMenu3 = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareMenuEnabled = false;

    // Item whose metadata is being collected.
    AudioItem pendingTrackItem;

    // Task that collects metadata to display.
    TrackInfoTask trackInfoTask;

    // Whether the track info dialog is being displayed.
    boolean showingTrackInfo;

    // View of the track info dialog, updated when onPrepareDialog() is called.
    private View trackInfoView;

    // Values to show in the track info dialog.
    String trackInfoTitle;
    /**
     * Each track info value is written to the saved instance state and read back in onCreate, so
     * the info dialog can be refilled after the activity is recreated.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Read from the live scroll view only when the dialog is showing at save time, and reset to 0
     * each time a new info dialog is opened.
     */
    int trackInfoScrollY;           // Y scroll position of track info dialog's scroll view.

    /**
     * Flipped after every blinker run, so the time view alternates each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each run sets the time view's visibility from the flag and then inverts it: starting from
     * false, the first run hides the view, the second shows it, and so on; a null view leaves the
     * flag unchanged.
     */
    private Blinker statusBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; dialog and toast work from loader callbacks goes through it.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;

    /**
     * Polls the service for the position in milliseconds, moves the seek bar and the time text,
     * and reposts itself every second only while the service reports playing, so it stops on its
     * own after pause or stop.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the text shows "0:00"
                    // instead of a formatted negative time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Reschedule ourselves to update the position while playing.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is updated and the runnable is not posted again.
                isSeekBarShown();
            }
        }
    };

    /**
     * Receives state, position, now-playing and error broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playback broadcasts registered in onStart; every action is ignored unless
         * the service is playing this activity's playlist, so events from another playlist never
         * change this list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
            {
                return;
            }
            if("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev137436.app252899.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows, which then show each track's new status.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED carries the position in milliseconds; it updates the seek bar and
            // the time text, or does nothing visible when there is no seek bar.
            if("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED".equals(action))
            {
                // Time to update time indicators and seek bar.
                if(seekBar != null)
                {
                    // Get current playback position (ms).
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app252899.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                    return;
                }
                isSeekBarShown();
                return;
            }
            if("com.mivorio.dev137436.app252899.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextShown();
                return;
            }
            // TRACK_CHANGED and any other action fall through with no effect; only ERROR with a
            // non-null message replaces the track title, which also records it in statusText.
            if(!"com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app252899.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; a STATUS_CHANGE redraws the list, and the other actions
     * are sorted below by whether they concern a finished download.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isPlaylistTracked();
            String action = intent.getAction();
            if("com.mivorio.dev137436.app252899.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE skip this block, and every other action returns
            // inside it.
            if(!"com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev137436.app252899.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                if("com.mivorio.dev137436.app252899.AudioCache.broadcast.DELETED".equals(action))
                {
                    String uri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                    // The deletion toast appears only when the deleted URI belongs to this
                    // playlist, so deletions made for other screens stay silent.
                    if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
                    {
                        // Deleted file is in the current playlist.
                        Toast.makeText(Podcast4545.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if("com.mivorio.dev137436.app252899.AudioCache.broadcast.LOADED".equals(action))
                {
                    String file = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                    // Only a LOADED broadcast for one of the two cache files this activity asks
                    // for in onStart and onServiceConnected starts a new cache refresh and redraw.
                    if(file != null && (file.equals("audio_cache.dat") || file.equals("Podcast4545_cache.dat")))
                    {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // CANCELLED ends with no effect; ERROR shows its message as a long toast when the
                // message is non-empty.
                if(!"com.mivorio.dev137436.app252899.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Toast.makeText(Podcast4545.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String downloadedUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
            if(downloadedUri != null && downloadedUri.length() > 0 && playlist != null)
            {
                playlist.indexOf(downloadedUri);
            }
        }
    }

    /**
     * Registered and unregistered with the others in onStart and onStop for the ringtone service's
     * result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app252899.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings each track's cache entry into line with the files on disk and with the player's state
     * on a background thread, and returns true when anything changed so onPostExecute redraws the
     * list on the main thread.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist currentPlaylist = playlist;
            // The task's own references: onStop and onDestroy set these fields to null while a
            // step may be under way.
            AudioCacheService cacheService = Podcast4545.this.cacheService;
            AudioService audioService = Podcast4545.this.audioService;
            boolean shouldRefreshUI = false;
            // Without a playlist or a bound cache service no entry is touched and the task returns
            // false.
            if (currentPlaylist != null && cacheService != null)
            {
                // Check state to find out what to update each cache entry's status to.
                boolean streamingAllowed = NetworkState.isStorageAvailable();
                // The storage availability value decides whether cached files count as usable at
                // all, and the network availability value decides whether queued downloads may
                // start now.
                boolean downloadingAllowed = NetworkState.isAvailable();

                if(audioService != null)
                {
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // against instead of the service's current item, so the playing-track status
                    // is not given to any row here.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem compareTo = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    // The loop checks isCancelled each step; a step already past the check when
                    // onStop cancels this task still has the task's own service references.
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean current = item.isSameItem(compareTo);
                        // Only tracks the cache service knows are reconciled; unknown tracks skip
                        // straight to the current-track check below.
                        if (cacheService.isCached(itemUri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached)
                            {
                                // A track flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses its cached flag so its row no longer
                                // offers local playback.
                                if (!(streamingAllowed && isCachedFileExisting(cacheItem.fileName)))
                                {
                                    cacheService.setCacheFlag(itemUri, false);
                                    shouldRefreshUI = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not yet flagged as cached is either flagged
                                // when its file exists or reset to NONE; for example a finished
                                // download whose file was removed returns to NONE and can be
                                // downloaded again.
                                if (streamingAllowed && isCachedFileExisting(cacheItem.fileName))
                                {
                                    cacheService.setCacheFlag(itemUri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                shouldRefreshUI = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.status;
                            // The status read here is the one from the entry fetched above, before
                            // any change made earlier in this step.
                            if(downloadingAllowed && cacheStatus == CacheItem.CacheState.QUEUED)
                            {
                                // Downloading is allowed now, so start downloading queued items.
                                if(item.isRemote() && !item.trackType.isLiveStream())
                                {
                                    // Only remote, non-live tracks are downloaded, since a live
                                    // stream has no finite file to store.
                                    cacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !current))
                            {
                                // Only the current track can be playing or streaming.
                                cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                // Any change to a status marks the list for a redraw once the loop
                                // ends.
                                shouldRefreshUI = true;
                            }
                        }

                        // For the track the service is on, the row status follows the player:
                        // playing and streaming gives STREAMING, playing otherwise gives PLAYING,
                        // paused gives PAUSED, and any other state leaves the entry as it is.
                        if(isCurrentPlaylist && current)
                        {
                            CacheItem.CacheState aiStatus;
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    aiStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    aiStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if(!audioService.isPaused())
                                {
                                    continue;
                                }
                                aiStatus = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setStatus(itemUri, aiStatus);
                            shouldRefreshUI = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cached flags are reconciled; no playing,
                    // streaming or queued handling takes place.
                    int numTracks = playlist.size();
                    for(int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (cacheService.isCached(itemUri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached)
                            {
                                if (streamingAllowed && isCachedFileExisting(cacheItem.fileName))
                                {
                                    continue;
                                }
                                cacheService.setCacheFlag(itemUri, false);
                            }
                            else
                            {
                                // In this branch only DOWNLOADED entries need work; other uncached
                                // statuses are left alone.
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (streamingAllowed && isCachedFileExisting(cacheItem.fileName))
                                {
                                    cacheService.setCacheFlag(itemUri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            shouldRefreshUI = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // True when at least one entry was changed in either branch.
            return shouldRefreshUI;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task or one that changed nothing leaves the list alone; episodeList may
            // already be unset when the task ends.
            if(!isCancelled() && changed)
            {
                if(episodeList != null)
                {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set when the cache connection is made and cleared in onStop after unbinding, so code reading
     * it off the main thread copies it first.
     */
    private AudioCacheService cacheService;

    /**
     * The bound flag turns true only when the connection arrives, while the requested flag is set
     * before bindService so a second onStart before connection does not bind twice; onStop clears
     * both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a reference object whose get() returns the
            // running AudioCacheService.
            cacheService = (AudioCacheService) ((AudioBinder) service).service.get();
            cacheServiceBound = true;

            // The active cache is selected before this activity's cache file is loaded; both names
            // match the ones the LOADED broadcast handler accepts.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadCache("Podcast4545_cache.dat");
            isPlaylistTracked();

            // If the service is already playing this playlist, notify it.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                // Flags the service's playlist as changed only when the service is already on this
                // playlist.
                audioService.setPlaylistChanged(true);
            }

            // Notify the list adapter that it needs to know about the cache service.
            PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
            // The adapter reads download state through the cache service as its status provider,
            // so rows show cache status only after this call.
            if(adapter != null)
            {
                adapter.setCacheStatusProvider(cacheService);
            }

            // Now that cache data is reachable, reconciles every track's cache status in the
            // background.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Both the local provider field and the adapter's provider are cleared, so rows stop
            // reading status from a service that has gone.
            cacheServiceBound = false;
            cacheStatusProvider = null;
            isPlaylistTracked();
            PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
            if(adapter != null)
            {
                adapter.setCacheStatusProvider(null);
            }
        }
    };

    private CacheStatusProvider cacheStatusProvider;

    private AudioCacheServiceReceiver cacheReceiver;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process; obtained in onCreate, before onStart
     * registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Gets the running AudioService from the binder's reference, as the cache connection
            // does.
            audioService = (AudioService) ((AudioBinder) service).service.get();
            audioBound = true;
            isSeekBarShown();

            // Reconciles the two playlists: if the service already holds a non-empty playlist that
            // is the same as this one, the activity switches to the service's object; if the
            // service has none or an empty one, it receives this one.
            if(playlist != null && audioService != null)
            {
                Playlist permanent = audioService.getPlaylist();
                if(permanent != null && permanent.size() != 0)
                {
                    if(playlist.isSameAs(permanent))
                    {
                        // The service is already using this playlist, so follow its copy.
                        playlist = permanent;
                        audioService.playerType = 2;
                        // isPlaylistTracked always returns true, so the service's playlist is
                        // always marked as changed here.
                        audioService.setPlaylistChanged(isPlaylistTracked());
                        isPlaylistTracked();

                        PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
                        if(adapter != null)
                        {
                            // The adapter moves to the service's object as well, so rows show the
                            // state the service updates.
                            adapter.setPlaylist(permanent);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Passes true, the fixed result of isPlaylistTracked, as when adopting the
                    // service's copy.
                    audioService.setPlaylistChanged(isPlaylistTracked());
                }
                isPlaylistTracked();

                // Runs another reconciliation now that the service's current track and state can
                // be read.
                startCacheRefresh();

                // A track index from the launching intent is played once and then reset to -1 so a
                // later reconnection does not start it again; otherwise a pending auto-play starts
                // the first track.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Make sure the menu items that depend on the audio service work right.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the service field keeps its last value until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Replaced on every startCacheRefresh and cancelled in onStop; the two text views are looked
     * up lazily and reset when the layout may have changed.
     */
    private CacheRefreshTask cacheTask;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Holds the last swatch colour that was not -1; a value of -1 is ignored so an earlier colour
     * is kept.
     */
    int toolbarSwatch;

    /**
     * The ringtone kind, 1 ringtone, 2 notification or 3 alarm, and the track index survive the
     * permission dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Remembers the last text put in the title view so it can be restored after recreation even if
     * the view was missing when it was set.
     */
    private String statusText;

    /**
     * A swatch colour of -1 leaves the previous toolbar swatch unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor)
    {
        if(swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Inflates the shared audio_main layout, which holds the recycler, title, time and ad
        // views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast4545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    private boolean pendingAutoPlay;

    private boolean retainedConfig;

    int displayRotation = -1;

    /**
     * Starts as -1 with bit 29 cleared, that is -536870913.
     */
    private int pendingNotRestored = -1 ^ (1 << 29);
    private int pendingNotRestored2 = -1 ^ (1 << 29);

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it is saved across recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * The episode list uses a vertical LinearLayoutManager, which saveListPosition and
     * restoreListPosition use for the scroll position.
     */
    protected RecyclerView episodeList;
    protected LinearLayoutManager episodeLayoutManager;

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when the shared checker enables the
        // "material" feature for this context.
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu keeps it; refreshProgressActive
     * records a progress request made before that item existed, and needRefreshAction decides
     * whether the item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean needRefreshAction;

    /**
     * Index to play once the service and playlist are ready, read from the launching intent's
     * "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Fixed settings of this activity.
    private static boolean isSeekBarShown()
    {
        // These fixed settings answer the same way on every call, so callers that ignore the
        // result have no effect.
        return false;
    }

    private static boolean isNowPlayingTextShown()
    {
        return false;
    }

    private static boolean isPlaylistReloadPending()
    {
        return false;
    }

    private static boolean isPlaylistTracked()
    {
        return true;
    }

    /**
     * Reloaded playlists are given this repeat mode, replacing whatever mode was stored with them.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.PlayOrder getPlayOrder()
    {
        // The result is SEQUENTIAL; the playlist's and then the service's play order would be used
        // only if this starting value were null.
        Playlist.PlayOrder currentPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
        if(currentPlayOrder == null)
        {
            if(playlist != null)
            {
                currentPlayOrder = playlist.playbackMode;
            }
            else if(audioService != null)
            {
                currentPlayOrder = audioService.getPlaybackMode();
            }
            else
            {
                currentPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return currentPlayOrder;
    }

    /**
     * Tells whether the audio service is playing the playlist of this activity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Requires a bound service, a loaded playlist and a matching service playlist; the
        // receivers and the previous and next buttons use it to decide whether the service should
        // act.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's replies to load, expand and save requests made by
            // refreshPlaylist, expandPlaylist and savePlaylist.
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            // Stays true only when the service exists and holds either no playlist or this same
            // playlist; then the restored playlist is also pushed to the service after syncing.
            boolean playlistReloadedIsRunning = true;
            if (loaded)
            {
                // && binds tighter than ||, so the test is "no service, or the service holds a
                // playlist that differs from this one".
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistReloadedIsRunning = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayOrder currentPlayOrder = getPlayOrder();
                // The manager hands over its loaded playlist through a static field; when it is
                // null, nothing here changes and the menu is not rebuilt.
                Playlist restored = Podcast4545_PlaylistManager.getCurrentPlaylist();
                if (restored != null)
                {
                    playlist = restored;
                    // The stored repeat mode and play order are replaced by this activity's fixed
                    // values before the service sees the playlist.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackMode = currentPlayOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // Only the LOADED path writes the playlist back; the expand request already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    if (playlistReloadedIsRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistReloadPending();
                    isSeekBarShown();
                    isPlaylistTracked();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist can be loaded, the playlist is rebuilt from the resource
                // arrays through an expand request.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistReloadedIsRunning = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayOrder currentPlayOrder = getPlayOrder();
                Playlist restored = Podcast4545_PlaylistManager.getCurrentPlaylist();
                if (restored != null)
                {
                    playlist = restored;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackMode = currentPlayOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (playlistReloadedIsRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistTracked();
                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden after expansion whether or not a playlist was handed over.
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED ends with no effect; ERROR hides the progress only when its status
            // names ERROR_EXPANDING, and Enum.valueOf throws IllegalArgumentException for an
            // unknown status name.
            if (!"com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a reloaded playlist to the audio service, keeping the track the service is playing.
     */
    private void syncWithServicePlaylist(Playlist restored)
    {
        // Pushes the restored playlist to the service and keeps the playing track selected; for
        // example, if the service plays an item that was index 3 in its old list and is index 5 in
        // the restored one, the restored playlist's current index becomes 5.
        if (audioService != null && restored != null)
        {
            Playlist previous = audioService.getPlaylist();
            if(previous != null)
            {
                Playlist.checkState();
                // The receiver assigned the restored playlist to the playlist field just before
                // calling this, so this compares the service's list with the restored one;
                // identical contents skip the index search.
                if (!previous.contentEquals(playlist))
                {
                    if (!previous.isSameAs(restored))
                    {
                        // A different playlist with different contents leaves the service
                        // untouched, returning before setPlaylist so another screen's playback is
                        // not replaced.
                        return;
                    }
                    int previousPlayingIndex = previous.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched in the restored list, first as an item
                    // and then by URI.
                    if (previousPlayingIndex == -1 || !AudioItem.areSameTrack(previous.getItem(previousPlayingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            previousPlayingIndex = restored.indexOf(ai);
                            if (previousPlayingIndex == -1)
                            {
                                previousPlayingIndex = restored.indexOf(ai.uri);
                            }
                        } else
                        {
                            previousPlayingIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the restored playlist's own
                    // current index in place.
                    if (restored.isValidIndex(previousPlayingIndex))
                    {
                        restored.setCurrentIndex(previousPlayingIndex);
                    }
                }
                // Copying the service's state lets the rows show whether the kept track is
                // playing, paused or stopped.
                restored.playerState = audioService.getState();
            }

            audioService.setPlaylist(restored);
            audioService.playerType = 2;
        }
    }

    private void refreshPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the saved playlist file, passing the maximum age in
        // milliseconds; its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the
        // receiver.
        Intent refreshIntent = new Intent("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.LOAD", null, this, Podcast4545_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Podcast4545_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(refreshIntent);
    }

    private void expandPlaylist()
    {
        // Uses the application context for the intent, unlike the load and save requests.
        Intent expandIntent = new Intent("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast4545_PlaylistManager.class);

        // The manager is first given an empty playlist with the same id, source, modes and episode
        // activity as the resource-built one in onCreate, and then asked to expand it from the
        // four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast4545/podcast_playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev137436.app252899.Podcast4545_Episode";

        Podcast4545_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4545_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4545_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4545_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4545_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Podcast4545_playlist.json");
        // The manager saves the result to the JSON file after expanding, which is why the EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING arrives.
        showRefreshProgress();
    }

    private void showTrackInfo(final AudioItem ai, final ListenerStats stats)
    {
        // The task and pending item are cleared at once, before the posted work runs, so the
        // progress dialog's cancel handler and onSaveInstanceState see no fetch in progress.
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            // Dialog work is posted to the main-thread handler, so the loader callbacks that call
            // this need not be on the UI thread.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Order matters: the progress dialog goes first, the values and scroll
                            // are reset, and showingTrackInfo is set before showDialog because
                            // onPrepareDialog fills the views only while that flag is true.
                            removeDialog(GETTING_FILE_INFO_DIALOG);
                            setTrackInfo(ai, stats);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(INFO_DIALOG);
                            isNewHtml(ai.uri);
                        }
                    });
        }
    }

    private void setTrackInfo(AudioItem ai, ListenerStats stats)
    {
        // Stats count only when non-null and not the very object ListenerStats.empty() returns;
        // then a non-empty stream title is added after a blank line below the track title.
        if(stats != null && stats != ListenerStats.empty())
        {
            String crlf = System.getProperty("line.separator");
            if(stats.getStreamTitle().length() > 0)
            {
                trackInfoTitle = ai.title + crlf + crlf + stats.getStreamTitle();
            }
            else
            {
                trackInfoTitle = ai.title;
            }
            // Any non-zero status reads as online; for example status 1 with 3 current and 2
            // unique listeners gives the online line, then the listener, peak, maximum and bitrate
            // lines joined by the platform line separator.
            String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
            String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
            String br = getString(R.string.metadata_bitrate, stats.bitrate);
            trackInfoShoutcast = status + crlf + listeners + crlf + peak + crlf + max + crlf + br;
        }
        else
        {
            trackInfoTitle = ai.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancellistener)
    {
        // Both buttons share one listener, which tells them apart by the button code; dismissing
        // by back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancellistener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int ringtoneType, int menuItemId)
    {
        // Stored before asking so onActivityResult can finish the job after the system settings
        // screen returns.
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = menuItemId;

        String question = getString(R.string.write_settings_permission_request);
        showPermissionRationale(question,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen where the user grants this package
                                // permission to modify settings, with request code 50; any other
                                // answer or a cancel clears the pending request.
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev137436.app252899"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void applyRingtoneWithPermission(int ringtoneType, int menuItemId)
    {
        // Stored in the fields so the rationale dialog's OK path can reuse the kind as its request
        // code.
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = menuItemId;

        // Setting a ringtone also needs external storage write permission; the request code is the
        // ringtone kind, 1 to 3, which onRequestPermissionsResult maps back to the matching
        // RingtoneManager type.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again.
                String question = getString(R.string.file_save_permission_request);
                showPermissionRationale(question,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast4545.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    });
                return;
            }
            // Will resume in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Already have permission. Do what was selected.
        switch (ringtoneType)
        {
            // Kind 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other kind
            // does nothing but still clears the pending request below.
            case 1:
                setAsRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from applyRingtoneWithPermission; a denied or empty result
        // does nothing, and every other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending permission data.
        pendingPermissionGroup = -1;
        // Pending data is cleared whatever the outcome, so a later settings result cannot reuse
        // it.
        pendingPermissionItem = -1;
    }

    /**
     * Volatile so the value written on one thread is seen by another; it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    private boolean isNewHtml(String candidate)
    {
        // True for any non-null candidate that differs from the stored value, including every
        // non-null candidate while the stored value is null; a null candidate is never new.
        return candidate != null && !candidate.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String fileName)
    {
        // Called from the background task; a missing cache service, null or empty name all count
        // as no file, otherwise the path is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    private static String formatTime(int millis)
    {
        // Delegates to FormatUtils.formatTime with the position in milliseconds.
        return FormatUtils.formatTime(millis);
    }

    private void setTrackTitle(String text)
    {
        // The text is kept even when the view cannot be found yet, so onSaveInstanceState still
        // saves it.
        statusText = text;
        if(trackTitleView == null)
        {
            // Looked up lazily because playTrack and onStop reset the field to force a fresh
            // lookup.
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up lazily on first use, like the title view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index)
    {
        // The playlist's current index is set even when nothing can be played, so the rows show
        // the new selection.
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
        AudioItem item;
        if(adapter != null)
        {
            // The item comes from the adapter, so before an adapter exists nothing is played.
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }
        if(item != null && audioService != null)
        {
            // The service gets this playlist and is told it changed before the play intent is
            // sent, so the index refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", index);
            if(cacheService != null)
            {
                // The cache service remembers a per-track position; any value of 0 or more resumes
                // from there, for example 90000 resumes at 1:30, and a negative value starts from
                // the beginning.
                int savedPosition = cacheService.getProgress(item.uri);
                if(savedPosition >= 0)
                {
                    intent.putExtra("com.mivorio.dev137436.app252899.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binds with the same play intent when the activity is not marked as bound, setting
            // the request flag first like onStart.
            if(!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int index, int ringtoneType)
    {
        // The checks run in order, storage mounted, playlist present, valid index, not a live
        // stream, phone capability for ringtones, and the first one to fail shows its own toast.
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony may still set notification and alarm sounds, only
                    // the phone ringtone is refused.
                    if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's asset folder and the
                    // ringtone type, and reports back through the broadcasts the ringtone receiver
                    // listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        if(ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service and the playlist, then is saved under REPEAT_MODE as the
        // enum name with a synchronous commit.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app252899.SoundBoardActivity", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how the options menu items change the
        // mode silently.
        if(message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshTrackList()
    {
        // The adapter is created once with this activity as click and long-click listener; later
        // calls only hand it the new playlist and, when bound, the cache service.
        if(episodeList == null)
        {
            return;
        }
        if(episodeList.getAdapter() == null)
        {
            episodeList.setAdapter(new PlaylistListeners(this, this, this, playlist, cacheService));
        }
        else
        {
            PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(cacheService != null)
                {
                    adapter.setCacheStatusProvider(cacheService);
                }
            }
        }
        // The saved scroll position is reapplied after every playlist change.
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                // && binds tighter than ||, so auto-play runs when the service is stopped, or
                // paused on another playlist; paused on this playlist keeps the user's place.
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !current)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when nothing was played, so it never fires
                // twice.
                autoPlayTrack = -1;
            }
            else
            {
                if(!pendingAutoPlay)
                {
                    // Without a pending auto-play nothing is reset, and the method ends here.
                    return;
                }
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !current)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            // Reads the index stored by saveListPosition from this activity's own preferences,
            // defaulting to the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if(episodeLayoutManager != null)
            {
                episodeLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if(episodeLayoutManager != null)
        {
            // Uses the first fully visible row; -1, when no row is fully visible, is saved as 0.
            int firstVisible = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        // The player state name and current track index are stored with the scroll
                        // position and written with a synchronous commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no separate permission to modify system settings, so it
        // counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startCacheRefresh()
    {
        // Each call starts a new task and replaces the field, so onStop cancels only the latest
        // one; earlier tasks run until their loops finish.
        cacheTask = new CacheRefreshTask();
        if(cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is counted as having a phone, so only a confirmed
        // PHONE_TYPE_NONE blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress()
    {
        boolean startWhenReady;
        // With the refresh item present its action view is expanded now; otherwise the request is
        // remembered and onCreateOptionsMenu shows it once the item exists.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        refreshProgressActive = startWhenReady;
    }

    private void hideRefreshProgress()
    {
        // Collapses the action view when the item exists and always drops any remembered request.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    private static String getAnalyticsEventName()
    {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.SAVE", null, this, Podcast4545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", "Podcast4545_playlist.json");
        // The playlist is handed to the manager's static field before the SAVE request starts, so
        // the service saves this list.
        Podcast4545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, meaning no row, is ignored.
        if(index < 0)
        {
            return;
        }
        // Opens the episode screen for the tapped index, clearing any copy of it above in the back
        // stack; the playlist travels through the manager's static field, not through the intent.
        Intent intent = new Intent(this, Podcast4545_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast4545_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityTracker.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Context menu entries use the group id for the action and the item id for the track
        // index: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
        // pause, 17 stop, 18 rewind, 19 delete, 4 share.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null)
            {
                boolean isCurrent = true;
                // A remote, non-local item without a cached file gets the download and stream
                // actions; local or cached items get plain play controls below.
                if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasCachedFile(item.uri))
                {
                    if(allowDownloadAction)
                    {
                        CacheItem.CacheState status;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also withheld while the track is
                        // streaming.
                        if(cacheService != null && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING)
                        {
                            if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if(cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        // Cancel appears only while a download is running.
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if(cacheService != null && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service is on this playlist and the
                    // playlist's current index is this row.
                    if(!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(index))
                    {
                        isCurrent = false;
                    }
                    if(isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if(isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if(!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(index))
                    {
                        isCurrent = false;
                    }
                    // The play controls of this branch follow the playlist's stored player state
                    // rather than asking the service.
                    AudioService.PlaybackState state = playlist.playerState;
                    // Play is offered for any other row, and for the current row unless it is
                    // already playing.
                    if(!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrent)
                    {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the track.
                    if(item != null && cacheService.hasCachedFile(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // when permission was granted the pending ringtone continues with the storage check,
        // otherwise the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                {
                    applyRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }
        int id = view.getId();
        // Play sends the playlist's current index, or 0 without a playlist, after giving the
        // service this playlist.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app252899.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is on this playlist, previous and next go to the service; otherwise
            // only the playlist's index moves and the list redraws, with a toast when there is no
            // playlist.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            if(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the chosen track and opens the progress dialog; onPrepareDialog then
        // starts the metadata loader for it.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    pendingTrackItem = selected;
                    showDialog(GETTING_FILE_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
                // With permission to modify settings the request goes on to the storage check;
                // without it the user is asked for that permission first, and the choice resumes
                // in onActivityResult.
                if(ringtoneAllowedMenu1)
                {
                    if(canWriteSettings())
                    {
                        applyRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(ringtoneAllowedMenu2)
                {
                    if(canWriteSettings())
                    {
                        applyRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(ringtoneAllowedMenu3)
                {
                    if(canWriteSettings())
                    {
                        applyRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(shareAllowed)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null)
                        {
                            // Shares the described track, or the app's share name inside
                            // listening_to when the description is empty.
                            String text = describeNowPlaying(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getShareName(this, accentColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only remote, non-live tracks can be downloaded.
                    if(selected != null && selected.isRemote() && !selected.trackType.isLiveStream())
                    {
                        // A fresh request code keeps this pending intent apart from earlier ones,
                        // so it carries this track's index and title.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = getPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
                        if(playIntent != null)
                        {
                            // With the service bound the download starts directly; otherwise a
                            // DOWNLOAD intent starts the cache service with the same URI,
                            // auto-play flag and pending intent.
                            if(cacheService != null)
                            {
                                cacheService.downloadFileWithAutoplay(selected.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null && selected.isRemote() && !selected.trackType.isLiveStream())
                    {
                        // Unbound, the cache service is started with a DOWNLOAD intent without
                        // auto-play; bound, it is called directly.
                        if(cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(selected.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack; streaming versus local playback is left
            // to the service.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the service's current track of this playlist; other
                // rows are ignored.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    // The current track is sought to the start and its saved position cleared; any
                    // other track only has its saved position cleared, which needs the cache
                    // service.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        rewound = true;
                    }
                    if(rewound)
                    {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        // Unbound, deletion goes through a DELETE intent; bound, the service
                        // deletes directly, and the DELETED broadcast then may show a toast.
                        if(cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast4545_activity_title);

        // The rows have a fixed size, so the list skips relayout when items change.
        episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

        // Get custom window color, if any.
        if(accentColor == -1)
        {
            // Read once per instance, since the field starts at -1.
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        if(savedInstanceState != null)
        {
            // gettingTrackInfo becomes true when the info dialog was showing or a metadata fetch
            // was under way when the activity was destroyed.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                // Restores the last title text, such as an error message from the audio service.
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // A track to play once ready; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is still loading, its reply will arrive by broadcast, so no new
        // request is made here.
        if(!Podcast4545_PlaylistManager.isLoading(this))
        {
            // Decides from the track type and file arrays whether the playlist must be built by
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4545_track_types, R.array.Podcast4545_track_files);
            if(playlistExpandable)
            {
                // Keeps the refresh action in the menu for playlists the manager builds.
                needRefreshAction = true;
                // The age is one day, or 0 when the track info
                // dialog was showing or being fetched before recreation.
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays, with the same id and settings expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast4545/podcast_playlist_0";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Podcast4545_track_files, R.array.Podcast4545_track_titles,
                        R.array.Podcast4545_track_descriptions, R.array.Podcast4545_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.playbackMode = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.mivorio.dev137436.app252899.Podcast4545_Episode";
                playlist = tracks.build();
                refreshTrackList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the saved values
                // stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4545_track_types, R.array.Podcast4545_track_files);
            }

            // If an expansion is already running, its progress is shown until the EXPANDED or
            // error broadcast arrives.
            if(Podcast4545_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad calls the same loader
        // again.
        AdUtils.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Records the display rotation at creation time.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case INFO_DIALOG:
            {
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton)
                        {
                            // Closing the dialog by OK or cancel clears the flag, so it is not
                            // shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_FILE_INFO_DIALOG:
            {
                // An indeterminate progress dialog; cancelling it stops the loader and removes the
                // dialog so it is created fresh next time.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_FILE_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed otherwise.
        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists the manager builds, and a progress request
        // made before the menu existed is shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressActive)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout as onCreate.
        AdUtils.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A metadata fetch still running is cancelled; unbinding the services happens earlier, in
        // onStop.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if(playlist != null && audioService != null)
                {
                    // Opens the current episode only when the service is on this playlist and an
                    // index is set, the same rule onPrepareOptionsMenu uses to show the item;
                    // otherwise a toast says there is no current track.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if(isCurrentPlaylist && currentIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast4545_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast4545_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can bring it back once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Menu repeat choices pass no message, so they change the mode silently; without a
            // playlist they fall through to the superclass.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // While the service is active, shares its now-playing text, unless it is the
                // no_track text, followed by the current item's URI; otherwise describes the
                // playlist's current item.
                if(audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null)
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getShareName(this, accentColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.stop:
                if(audioService != null)
                {
                    // Stop is sent only when bound, but the item is consumed either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved every time the activity leaves the
        // foreground.
        saveListPosition();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case INFO_DIALOG:
        {
            // Fills the info dialog only while it should be shown; each section's heading, divider
            // line and text are shown with the value or all hidden when the value is empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView tv_t = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv_t != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    tv_t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist info.
                View v_h = trackInfoView.findViewById(R.id.artist_heading);
                View v_l = trackInfoView.findViewById(R.id.artist_line);
                TextView tv_i = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.VISIBLE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.VISIBLE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setText(trackInfoArtist);
                        tv_i.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.GONE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.GONE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setVisibility(View.GONE);
                    }
                }

                // Album info.
                v_h = trackInfoView.findViewById(R.id.album_heading);
                v_l = trackInfoView.findViewById(R.id.album_line);
                tv_i = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.VISIBLE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.VISIBLE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setText(trackInfoAlbum);
                        tv_i.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.GONE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.GONE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setVisibility(View.GONE);
                    }
                }

                // Year info.
                v_h = trackInfoView.findViewById(R.id.year_heading);
                v_l = trackInfoView.findViewById(R.id.year_line);
                tv_i = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.VISIBLE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.VISIBLE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setText(trackInfoYear);
                        tv_i.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.GONE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.GONE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stats.
                v_h = trackInfoView.findViewById(R.id.shoutcast_heading);
                v_l = trackInfoView.findViewById(R.id.shoutcast_line);
                tv_i = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.VISIBLE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.VISIBLE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setText(trackInfoShoutcast);
                        tv_i.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.GONE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.GONE);
                    }
                    if(tv_i != null)
                    {
                        tv_i.setVisibility(View.GONE);
                    }
                }

                // Track description.
                v_h = trackInfoView.findViewById(R.id.description_heading);
                v_l = trackInfoView.findViewById(R.id.description_line);
                TextView tv_d = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.VISIBLE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.VISIBLE);
                    }
                    if(tv_d != null)
                    {
                        tv_d.setText(trackInfoDescription);
                        tv_d.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the saved offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(v_h != null)
                    {
                        v_h.setVisibility(View.GONE);
                    }
                    if(v_l != null)
                    {
                        v_l.setVisibility(View.GONE);
                    }
                    if(tv_d != null)
                    {
                        tv_d.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case GETTING_FILE_INFO_DIALOG:
        {
            // Starts the metadata fetch for the chosen track: live streams use MetadataLoader,
            // assets use AssetInfoLoader and other tracks use RemoteInfoLoader, and each reports
            // to showTrackInfo.
            final AudioItem ai = pendingTrackItem;
            if(ai != null)
            {
                if(ai.trackType.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml is not fetched again; its info
                    // dialog opens at once with empty stats.
                    if(isNewHtml(ai.uri))
                    {
                        pendingTrackItem = ai;
                        TrackInfoLoaderListener listener = new TrackInfoLoaderListener()
                        {
                            @Override
                            public void onTrackInfoLoaded(ListenerStats stats)
                            {
                                showTrackInfo(ai, stats);
                            }
                        };
                        MetadataLoader loader = new MetadataLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{ai.uri});
                        break;
                    }
                    showTrackInfo(ai, ListenerStats.empty());
                    break;
                }
                pendingTrackItem = ai;
                TrackInfoLoaderListener listener = new TrackInfoLoaderListener()
                {
                    @Override
                    public void onTrackInfoLoaded(ListenerStats stats)
                    {
                        showTrackInfo(ai, stats);
                    }
                };
                if(ai.isAsset())
                {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    trackInfoTask = loader;
                    try
                    {
                        String fileName = ai.uri;
                        String folder = playlist.assetFolder;
                        // The asset path joins a non-empty folder and the URI with a slash, for
                        // example folder "audio" and "ep1.mp3" give "audio/ep1.mp3"; a null or
                        // empty folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e)
                    {
                        e.printStackTrace();

                        // On an open failure the fetch state is cleared and the dialog removal and
                        // toast are posted, so they run after this preparation returns.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                        {
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(GETTING_FILE_INFO_DIALOG);
                                            String s = getString(R.string.error_could_not_open_track_for_reading, ai.uri);
                                            Toast.makeText(Podcast4545.this, s, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                    break;
                }
                RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{ai.uri});
            }
            else
            {
                // Without a chosen track the progress dialog is removed and a toast explains, also
                // through a posted runnable.
                if(handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_FILE_INFO_DIALOG);
                                    Toast.makeText(Podcast4545.this, R.string.error_no_track_for_metadata, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current item is visible only when the service is on this playlist and an index
        // is set.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null)
        {
            Playlist currentPlaylist = playlist;
            boolean visible = false;
            if(currentPlaylist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if(isCurrentPlaylist && currentIndex != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After returning to this screen, an expanded playlist is expanded again, and a saved one
        // is reloaded if older than one day; other statuses do nothing.
        if(playlistExpandable)
        {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Podcast4545_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a fetch is under way, so its presence on restore
        // means the fetch was interrupted.
        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reads the default play mode on every start, so a change in preferences takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds to the audio service with BIND_AUTO_CREATE, which creates it if needed; the
        // request flag stops a second bind before the connection arrives.
        if(!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252899.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT added; when already
        // bound, only the cache files are reselected and reloaded.
        if(!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && cacheService != null)
        {
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.loadCache("Podcast4545_cache.dat");
        }
        // Each receiver is created and registered once per start, then unregistered and set to
        // null in onStop, so the null check prevents double registration.
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252899.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252899.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Podcast4545_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        // The refresh task is cancelled before cacheService is set to null below; its loop keeps
        // its own reference.
        if(cacheTask != null)
        {
            // Cancellation sets the flag the task's loop and onPostExecute check, so no redraw
            // follows after stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The audio service is unbound if it was bound or a bind was requested, and both flags are
        // cleared so the next onStart binds again.
        if(audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache provider before the service reference is cleared below.
        PlaylistListeners adapter = (PlaylistListeners) episodeList.getAdapter();
        if(adapter != null)
        {
            adapter.setCacheStatusProvider(null);
        }
        // The cache is saved, if it changed, while the service reference is still set.
        AudioCacheService.saveIfChanged(this, cacheService);
        if(cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are forgotten so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
