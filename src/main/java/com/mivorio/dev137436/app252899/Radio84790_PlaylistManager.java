/*
 * Runs playlist load, expand, save and cancel requests in the background and reports each outcome
 * through local broadcasts. It also writes a status value to private SharedPreferences, which
 * other components read through readStatus and the isLoading, isSaving and isExpanding checks. A
 * load reads a file through a loader, checks its age and hands a fresh playlist to AudioService.
 * An expand copies the shared static currentPlaylist into an expander, fills it with tracks from
 * four string-array resources and can save the result. A successful load or expand replaces
 * currentPlaylist, and a later SAVE writes that object. A CANCEL is handled in onStartCommand on
 * the main thread, where it sets flags and cancels the loader and expander that the worker thread
 * checks.
 */
package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84790_PlaylistManager extends IntentService
{
    // Static Public Methods ----------------------------------------------------------------------

    public static String getPreferencesName() { return "com.mivorio.dev137436.app252899.Radio84790.PlaylistManager."; }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf maps the stored text
     * back to the enum, which works because saveStatus stores value.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;

    }

    // Private Instance Variables -----------------------------------------------------------------

    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and each save; onStartCommand and onDestroy read it on the main
     * thread to cancel a load in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this and nothing clears it, so once it is true every later LOAD
     * handled by this instance is reported as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // Class Builders
    // ============

    static Intent createLoadIntent(Context context, String filename) {
        // A MAX_AGE of 0 turns the age check in loadPlaylist off; an intent without this extra
        // falls back to the 24-hour default in onHandleIntent.
        Intent intent = new Intent("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.LOAD", null, context, Radio84790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio84790_PlaylistManager() {
        super("Radio84790_PlaylistManager");
    }

    // Instance Private Methods --------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for every outcome except a fresh load; the status it sets tells the caller
        // why.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so a slow read does not add to the
                // measured age.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // For a cancelled or failed load, playlist stays null and status is left as the
                // caller set it. The caller reports a cancelled load as CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the 24-hour default of 86,400,000 ms: a file changed 2 hours
                    // earlier has an age of 7,200,000, so it is FRESH; one changed 30 hours
                    // earlier is STALE and no playlist is built. A negative age, meaning a
                    // modification time in the future, also counts as STALE unless maxAge is 0 or
                    // less.
                    long age = timestamp - loader.lastModified;
                    if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing or the write
     * throws, the status becomes ERROR_SAVING and an error broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with a save loader means that onDestroy, which skips cancelling
            // while the status is SAVING, will not interrupt this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                return;
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case the broadcast simply carries no FILENAME
            // extra.
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status so receivers can tell which failure happened, so
     * every caller calls setStatus before this method.
     */
    private void broadcastError(String filename,String extraPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", filename);
        if (extraPlaylistId != null)
            intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.PLAYLIST_ID", extraPlaylistId);
        // broadcastManager is set in onCreate, which IntentService runs before any intent is
        // handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    private void saveStatus(String itemName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(itemName, value.name());
                editor.commit();
            }
        }
    }
    // Class Public Methods -----------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        // EXPANDING also counts as saving here, as in isLoading.
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }


    // Instance Public Methods ---------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on shutdown, but not while saving, so that a write in
        // progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, on a single worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set first so that anything polling readStatus sees LOADING while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME");
                // The default of 24 × 60 × 60 × 1000 is 86,400,000 ms, that is, one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the service flag, the loader or the expander, and any
                    // one of them overrides the load result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result here leaves the status at NOT_FOUND, STALE or
                        // ERROR_LOADING. It stays LOADING if the loader failed without throwing.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else
                            broadcastLoaded(filename, playlist);
                    }
                }
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand starts from the playlist most recently loaded, expanded or set.
                Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;

                    // The four ids must each name a string-array resource for the getStringArray
                    // calls below to succeed.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =( ! "".equals(filename) )
                            && intent.getBooleanExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist outputPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlistId, inputPlaylist.sourceId);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.title = inputPlaylist.title;
                                    currentExpander.trackType = inputPlaylist.trackType;
                                    currentExpander.description = inputPlaylist.description;
                                    currentExpander.flags = inputPlaylist.flags;
                                    currentExpander.activityClassName = inputPlaylist.activityClassName;
                                    // The expander inherits the input playlist's title, track
                                    // type, description, flags and activity class, then takes its
                                    // tracks from the four arrays.
                                    outputPlaylist = currentExpander.setTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after the build, so a cancel that arrives during
                    // expansion discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outputPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast,
                            // and broadcastExpanded then makes it the current playlist, which is
                            // the one a following save writes.
                            AudioService.onPlaylistExpanded(outputPlaylist);
                            if (outputPlaylist != null)
                                broadcastExpanded(outputPlaylist);
                            if (saveAfterExpanding)
                                savePlaylist(outputPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist was most recently stored in currentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here - cancel is handled in onStartCommand
            }

        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the shared playlist here is what lets a later EXPAND or SAVE work on this
            // result.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared current one before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev137436.app252899.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, not in queue order, so a cancel
        // can stop a load or expand already running on the worker thread. The CANCEL intent is
        // still queued by super and ignored in onHandleIntent.
        if (intent != null && "com.mivorio.dev137436.app252899.Radio84790.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
