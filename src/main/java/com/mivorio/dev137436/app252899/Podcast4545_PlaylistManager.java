/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in the volatile
 * field and in a private SharedPreferences file, so the static isLoading, isExpanding and isSaving
 * checks work from any context. A successful load or expand is kept in the static currentPlaylist,
 * which expand and save then read, so expanding needs an earlier load or setCurrentPlaylist call.
 * Cancel intents are caught in onStartCommand on the main thread and set flags that the worker
 * checks once its load or expand returns.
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

public class Podcast4545_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status under KEY_STATUS; readStatus and
     * putStatus must both use it.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager";
    private static final String NAME_PREFIX =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.";
    private final static String ACTION_LOAD =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR =
            "com.mivorio.dev137436.app252899.Podcast4545.PlaylistManager.broadcast.ERROR";
    private final static String EXTRA_FILENAME =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app252899.PlaylistManager.extra.PLAYLIST_ID";
    private final static String KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int, so nothing overflows
     * before the value widens to long. It applies only to load intents that lack
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Written by the worker thread and read on the main thread by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Reassigned by both loading and saving, so it holds whichever of the two ran last; onDestroy
     * uses status to tell them apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast4545_PlaylistManager()
    {
        super("Podcast4545_PlaylistManager");
    }

    /**
     * Stores a max age of 0, which loadPlaylist treats as "never stale", so a file loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast4545_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only when it is fresh, with status FRESH. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING; after a loader cancel or failure, status stays at
     * the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        try
        {
            loader = new Playlist.PlaylistLoader();
            if( loader != null )
            {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if( loader.isCancelled() ||
                    loader.hasFailed() )
                {
                    return null;
                }
                // Check for playlist age
                // If maxAgeMillisecs is zero or less then we will never consider the playlist to be stale
                long age;
                // && binds tighter than ||, so a max age of 0 or less skips computing age.
                // Example: with a max age of 86,400,000, an age of 3,600,000 is fresh; a
                // lastModified 1,000 ms in the future gives an age of -1,000, which is stale.
                if( maxAgeMillisecs <= 0 ||
                    (age = (now - loader.lastModified)) <= maxAgeMillisecs &&
                    age >= 0 )
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only about fresh loads, never stale ones.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch( FileNotFoundException fnf )
        {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch( IOException e )
        {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Status checks read the persisted value, not a field, so they work even when no service
        // instance exists.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, and also as saving below, because an expand can end in a
        // save.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if( sharedPref != null )
        {
            if( sharedPref.contains(KEY_STATUS) )
            {
                String value = sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getPreferencesName()
    {
        return NAME_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast helpers need this; IntentService calls onCreate before it delivers any
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel current loading or expanding requests
        if( status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() ||
                loader.isPending()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null &&
            (expander.isRunning() ||
                expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A restarted service can be handed a null intent.
        if( intent == null ) return;
        final String action = intent.getAction();
        if( ACTION_LOAD.equals(action) )
        {
            // LOADING is persisted before the filename is checked, so an empty name still passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
            if( filename == null ||
                "".equals(filename) )
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel can arrive while the load is running, so it is checked after the load:
            // through the service flag, the loader's state, or a cancelled expander.
            if( cancelled ||
                loader != null &&
                    loader.isCancelled() ||
                expander != null &&
                    expander.isCancelled() )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // With no cancel, null means stale, missing, unreadable or a failed load; EXTRA_STATUS
            // tells receivers which, and shows LOADING after a loader failure.
            if( newPlaylist == null )
            {
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoaded);
                return;
            }
            if( newPlaylist != null )
            {
                // The playlist is replaced before the broadcast goes out, so receivers that call
                // getCurrentPlaylist already see the new one.
                currentPlaylist = newPlaylist;
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(playlistLoaded);
            }
            return;
        }
        else if( ACTION_EXPAND.equals(action) )
        {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if( sourcePlaylist == null )
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourcePlaylistId = sourcePlaylist.id;
            // All four array ids must be supplied: a missing extra reads as 0, and
            // getStringArray(0) throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A missing (null) filename with the save flag set
            // still reaches savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ?
                false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            // Cancellation is checked once here, before building; a cancel during the build is
            // caught by the expander check after it.
            if( cancelled )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if( sourcePlaylist != null )
            {
                // Get resources
                Resources resources = getResources();
                if( resources != null )
                {
                    String[] playlistFiles = null;
                    String[] playlistTitles = null;
                    String[] playlistDescriptions = null;
                    String[] playlistTrackTypes = null;
                    // The new playlist keeps the source's id and metadata; only its tracks come
                    // from the resource arrays.
                    expander = new Playlist.PlaylistExpander(
                        sourcePlaylist.id,
                        sourcePlaylist.sourceId);
                    if( expander != null )
                    {
                        playlistFiles = resources.getStringArray(filesResId);
                        playlistTitles = resources.getStringArray(titlesResId);
                        playlistDescriptions = resources.getStringArray(descriptionsResId);
                        playlistTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.shortName = sourcePlaylist.shortName;
                        expander.iconName = sourcePlaylist.iconName;
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.activityClassName = sourcePlaylist.activityClassName;
                        newPlaylist = expander.setTracks(playlistFiles,
                            playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                    }
                }
            }
            // Cancellation wins even when build returned a playlist, and currentPlaylist then
            // stays unchanged.
            if( expander != null &&
                expander.isCancelled() )
            {
                // User cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
            else if( newPlaylist != null )
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The expander callback receives the expanded playlist, before currentPlaylist is
                // replaced by it.
                AudioService.onPlaylistExpanded(newPlaylist);
                if( newPlaylist != null )
                {
                    currentPlaylist = newPlaylist;
                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpanded);
                }
                // Saving moves status on from EXPANDED to SAVED or ERROR_SAVING, and it reassigns
                // loader.
                if( saveAfterExpanding )
                {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
            return;
        }
        else if( ACTION_SAVE.equals(action) )
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if none is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        else if( ACTION_CANCEL.equals(action) )
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be busy; the volatile flags set here reach
        // it. The cancel intent is still passed to super, so it also gets queued and is then
        // ignored in onHandleIntent.
        if( intent != null &&
            Podcast4545_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;
            if( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( expander != null )
            {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancellation if work
            // is still pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename)
    {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so each caller sets the error status before it calls
        // this.
        playlistError.putExtra(EXTRA_STATUS, status.name());
        if( filename != null )
        {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null )
        {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistError);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        // All callers run on the worker thread.
        putStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if( playlist == null ||
            filename == null ||
            "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving goes through a loader wrapping the playlist. Keeping it in the field lets
        // onDestroy see it, and that check skips cancelling while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if( loader == null ) return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch( IOException e )
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPref =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if( sharedPref == null ) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if( editor == null ) return;
        editor.putString(key, status.name());
        editor.commit();
    }

}
