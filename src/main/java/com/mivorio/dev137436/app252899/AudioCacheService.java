/*
 * Keeps the download and status state of cached audio entries in a current AudioCacheMap, keyed by
 * media URI, and hands the actual work to other services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) through intents. Their results come back as local
 * broadcasts to four inner receivers, which update the map, the pending-download set and the
 * foreground notification, then rebroadcast under this service's own AudioCache actions. A static
 * registry maps cache filenames to maps so that setActiveCache, loads and merges can reuse or swap
 * maps, with currentCacheKey naming the active one. saverFilename and loaderFilename track the
 * save and the load in flight, and lastChangeTime compared with lastSaveTime decides whether a
 * save is due. onCreate must run first, because it sets broadcastManager and registers the
 * receivers that the broadcast paths rely on.
 */
package com.mivorio.dev137436.app252899;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev137436.app252899.AudioCacheMap.CacheDeleteListener;
import com.mivorio.dev137436.app252899.CacheItem.CacheState;
import com.mivorio.dev137436.app252899.CacheStatusProvider.CacheStatusListener;
import com.mivorio.dev137436.app252899.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores the state of a collection of cached audio files and handles their upkeep (downloading,
 * deleting etc.).
 */
public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Registry of maps by cache filename, created lazily by registerCacheMap; being static, it
     * outlives any one service instance in the process. Callers screen out null names first
     * because a ConcurrentHashMap rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to each AudioCacheMap this class creates, and returned by getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Each receiver is null while unregistered: onCreate creates and registers one only when it is
     * null, and onDestroy unregisters it and sets it back to null, so none is registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache name of the save in flight, or "" when none is running. startSaver skips a second save
     * of the same name, and only saver results naming this file are acted on; each such result
     * resets it to "".
     */
    private String saverFilename;

    /**
     * Cache name of the plain (non-merge) load in flight, or "". startLoader skips a repeat of the
     * same name, and the loader receiver clears it when that load ends as loaded, cancelled, not
     * found or failed.
     */
    private String loaderFilename;

    private NotificationManager notificationManager;
    /**
     * Built once by buildNotification and reused for every download, so any text or progress set
     * on it carries over to the next build unless it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the active cache, "" until setActiveCache or switchCache names one. It is
     * stamped into downloader intents so that results can be matched to this cache.
     */
    private String currentCacheKey = "";
    /**
     * Name of a cache to load once the running save ends; each saver result and startLoader reset
     * it to "".
     */
    private String pendingCacheKey = "";

    /**
     * Given to each map this service creates and reattached to maps taken from the registry; it
     * turns a delete result into a DELETED broadcast or an ERROR broadcast that carries the path.
     */
    private CacheDeleteListener deleteListener = new CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Millisecond timestamps compared by hasPendingChanges. lastChangeTime is stamped on every
     * status change and after loads and merges; lastSaveTime is set only from saverStartTime when
     * a save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started: its SAVED result stamps lastSaveTime with it. */
    private long saverStartTime;

    /**
     * Exists before onCreate runs, which keeps it unless it is null or EMPTY and then attaches
     * broadcastListener to it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Status listener attached to the current map.
     */
    private CacheStatusListener broadcastListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            // Stamping before the broadcast makes any status change count as unsaved, so
            // hasPendingChanges turns true and the next saveCurrent writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the enum constant's name as a string, together with the entry's key in
            // FILE.
            intent.putExtra("com.mivorio.dev137436.app252899.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app252899.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional second listener, called after the local broadcast and only when it is non-null.
     */
    private CacheStatusListener externalStatusListener;

    /**
     * Number of downloads that started the foreground notification and have not yet finished. It
     * goes up in startForegroundNotification and down in onDownloadFinished, which clamps it at
     * zero.
     */
    private int activeDownloads;

    /**
     * Get default capacity.
     * @return Default capacity.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Keep track of concurrent downloads. Only the last completed download will stop the foreground service.
     * @param notification Notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Counting comes before startForeground. For example, two downloads start and the count is
        // 2; when the first finishes it drops to 1 and the notification stays; when the second
        // finishes it reaches 0, the cache is saved and the foreground state ends. Repeated
        // startForeground calls with the same id replace the shown notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Save the cache content if it has been changed. Use Intents if not started yet.
     * @param context Context.
     * @param actualService Started AudioCacheService instance or null.
     */
    static void saveIfChanged(Context context, AudioCacheService actualService) {
        // If we have an actual service instance, use it.
        if (actualService != null) {
            // With a live instance the save goes through saveCurrent, which itself checks for
            // pending changes.
            actualService.saveCurrent();
            return;
        }
        // Without an instance, a SAVE_CACHE start command carries no FILENAME, so onStartCommand
        // falls back to currentCacheKey. If the service was not running, that key is "" in the new
        // instance and startSaver ignores the empty name.
        Intent intent = new Intent("com.mivorio.dev137436.app252899.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        // ONLY_IF_CHANGED makes onStartCommand save only when hasPendingChanges is true.
        intent.putExtra("com.mivorio.dev137436.app252899.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Register a cache map under a filename. If map is null, unregister it.
     * @param filename Filename.
     * @param map Cache map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null and empty names are ignored, so such a call neither registers nor unregisters
        // anything.
        if (filename == null) {
            return;
        }
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        // A null map unregisters the name. A second put under the same name replaces the earlier
        // map.
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Mark a file as not found and store that in shared preferences for future lookup.
     * @param context Context.
     * @param filename Filename.
     */
    private static void markNotFound(Context context, String filename) {
        // Records a not-found flag under the key "notfound_" plus the filename in the private
        // "AudioCacheService" preferences. loadCache reads that same key and skips flagged names;
        // nothing here ever clears the flag.
        if (filename == null) {
            return;
        }
        if (filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // apply writes to disk asynchronously, but later reads in the process already see the new
        // value.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Start saver task for given cache.
     * @param filename Cache filename.
     * @param cacheMap Cache map.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Saves the given map under the given name through AudioCacheSaver. A null or empty name,
        // or a null map, starts nothing.
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // Blocks a duplicate save of the same file while one is running. A different name goes
        // ahead and overwrites saverFilename, after which results of the earlier save no longer
        // match and are ignored.
        if (filename.equals(saverFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first means the map can be looked up by this filename through findCacheMap
        // before the saver starts.
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
        saverFilename = filename;
        // Taken before the save starts. On SAVED it becomes lastSaveTime, so a change made during
        // the save still compares as newer.
        saverStartTime = System.currentTimeMillis();
        // Started as a foreground service. On Android O and later such a service is expected to
        // call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch to given cache filename, reusing a registered map or starting the loader for a new one.
     * @param filename Filename.
     * @param mergeCurrent True to merge the current map into the registered map.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // Makes filename the current cache. If no map is registered under it, the current map is
        // kept (merge) or a fresh one is made, registered and loaded; if one is registered, it
        // becomes current, with the current map merged in when asked.
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            // A merge keeps the current map, and so the entries recorded so far, under the new name.
            if (!mergeCurrent || cacheMap == null) {
                cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            }
            // Attaching the listener is what makes status changes in this map broadcast and count
            // as unsaved.
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(filename, cacheMap);
            // The loader's LOADED result for the current key calls switchCache(filename, true)
            // again, and then finds this registered map.
            startLoader(filename);
        } else {
            // A registered map can come from outside this service, so this service's listeners are
            // attached before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = broadcastListener;
            // copyFrom is called only with two distinct maps, so a map is never merged into
            // itself.
            if (mergeCurrent && cacheMap != null) {
                if (map != cacheMap) {
                    map.copyFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set in both branches, so the key and the map change together.
        currentCacheKey = filename;
    }

    /**
     * Merge the current cache into the given loaded cache, make it current and delete the given cache's file.
     * @param filename Cache filename.
     */
    private boolean mergeCache(String filename) {
        // Handles a merge-and-delete load. It returns true only when a registered map for filename
        // was merged; the caller then stamps a change and broadcasts LOADED.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        // The active cache is never merged into itself, and its file is never deleted by this
        // path.
        if (filename.equals(currentCacheKey)) {
            return false;
        }
        // Only a map already in the registry can be merged. Otherwise nothing changes and false is
        // returned.
        AudioCacheMap oldMap = findCacheMap(filename);
        if (oldMap == null) {
            return false;
        }
        if (oldMap != null) {
            oldMap.deleteListener = deleteListener;
            oldMap.statusListener = broadcastListener;
            // The current entries go into the loaded map, which then takes over as current and is
            // registered under currentCacheKey, so the merged result keeps the active cache's
            // name.
            if (oldMap != cacheMap && cacheMap != null) {
                oldMap.copyFrom(cacheMap);
            }
            cacheMap = oldMap;
            registerCacheMap(currentCacheKey, cacheMap);
        }
        // getFileStreamPath resolves filename inside the app's private files directory.
        File oldFile = getFileStreamPath(filename);
        String oldPath = oldFile.getAbsolutePath();
        if (oldFile.exists()) {
            // The old cache file is deleted in the background and the result is dropped; its
            // entries survive only in the merged map.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // Result is ignored.
                }
            });
            deleteTask.execute(oldPath);
        }
        // Flagging the name makes later loadCache calls for it return without starting the loader.
        markNotFound(this, filename);
        // Only the registry entry under the old name goes; the same map stays registered under
        // currentCacheKey.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Get registered cache map.
     * @param filename Filename.
     * @return Cache map or null.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        // Null or empty names, or a registry that has not been created yet, yield null.
        if (filename == null) {
            return null;
        }
        if (filename.length() <= 0) {
            return null;
        }
        return cacheMaps == null ? null : cacheMaps.get(filename);
    }

    private void saveCurrent() {
        // Saves under currentCacheKey only when there are unsaved changes; if the key is "",
        // startSaver returns without saving.
        if (hasPendingChanges()) {
            startSaver(currentCacheKey, cacheMap);
        }
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as DOWNLOADED but under its own action, for
     * entries whose file was already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if any changes have been made since they were last saved.
     * @return True for pending changes.
     */
    private boolean hasPendingChanges() {
        // Strictly greater. For example, a change at 1000 ms is saved by a save that started at
        // 1500 ms, so lastSaveTime becomes 1500 and nothing is pending. A change at 1700 ms made
        // during that save gives 1700 > 1500, so it is still pending. A change in the same
        // millisecond as the save start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Build or retrieve notification.
     * @return Notification builder.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later. The
            // notification is ongoing, alerts only once and shows no time.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Remove pending download. If no downloads remain, clear set for memory management.
     * @param fileUri File from uri.
     */
    private void removePendingDownload(String fileUri) {
        if (pendingDownloads == null) {
            return;
        }
        pendingDownloads.remove(fileUri);
        // Resetting to null when the set is empty matches the lazy creation in addPendingDownload
        // and the null checks in isPendingDownload.
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    private void onDownloadFinished() {
        // Called once for each download that ends here.
        --activeDownloads;
        // When the last counted download ends, the cache is saved if changed and
        // stopForeground(true) removes the notification. Clamping to zero keeps a surplus call
        // from leaving a negative count that would throw off the next download's counting.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Extract file name from path.
     * @param fullPath Full file path.
     * @return Extracted filename.
     */
    static String getFileName(String fullPath) {
        // Returns the part after the last '/', or after the last '\' only when there is no '/'.
        // For example, "/a/b/song.mp3" becomes "song.mp3", "C:\x\t.ogg" becomes "t.ogg",
        // "song.mp3" stays as it is, "dir/" becomes "" and null becomes "".
        if (fullPath == null) {
            return "";
        }
        // Cut everything up to (not including) last slash.
        int pos = fullPath.lastIndexOf('/');
        if (pos < 0) {
            pos = fullPath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            fullPath = fullPath.substring(pos + 1);
        }
        return fullPath;
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name whether or not it has changed; the duplicate
        // and empty-name guards in startSaver still apply.
        startSaver(filename, cacheMap);
    }

    private void addPendingDownload(String fileUri) {
        if (pendingDownloads == null) {
            // Created on first use. Being a set, a URI added twice is stored once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUri);
    }

    @Override
    public final int getProgress(String media) {
        // This getter and the ones below delegate to the current map. After onDestroy the map is
        // null, so they return fallbacks such as -1, NONE, "", false or CacheItem.empty().
        if (cacheMap != null) {
            return cacheMap.getProgress(media);
        }
        return -1;
    }

    public final void setProgress(String fileUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    public final void setProgressWithStatus(String fileUri, int progress, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(fileUri, progress, status);
        }
    }

    public final void setStatus(String fileUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    /**
     * Sent both for downloads finished here and for ones confirmed through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download file without overwriting an existing one.
     * @param media URI to download.
     * @param autoplay If true, autoplay when downloaded.
     * @return True if the file is already cached or its download is pending or was launched.
     */
    public final boolean downloadFile(String media, boolean autoplay) {
        // Never forces a download and passes no autoplay PendingIntent.
        return downloadFileWithAutoplay(media, false, autoplay, null);
    }

    public final boolean downloadFileWithAutoplay(String media, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a URI already downloading returns true even when there is no map.
        if (isPendingDownload(media)) {
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if (media == null || media.length() <= 0) {
            return false;
        }
        // Without force, an entry marked downloaded whose file still exists is set READY and
        // announced as ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads
        // it again.
        if (!force && cacheMap.isDownloaded(media)) {
            String saveTo = cacheMap.getPath(media);
            File test = new File(saveTo);
            if (test.exists()) {
                cacheMap.setStatus(media, CacheState.READY);
                broadcastAlreadyInCache(media, saveTo);
                return true;
            }
        }
        // Offline, it returns false with nothing queued and the status unchanged.
        if (NetworkState.isAvailable()) {
            cacheMap.setStatus(media, CacheState.QUEUED);
            // Make sure that cache directory exists before downloader tries to use it.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // A fresh path is generated and stored on each download, then read back from the map
            // for the intent.
            String saveTo = cacheMap.generatePath(media);
            cacheMap.setPath(media, saveTo);
            Intent intent = new Intent(
                    this,
                    FileDownloader.class
            );
            intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", media);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.TO_PATH", cacheMap.getPath(media));
            intent.putExtra("com.mivorio.dev137436.app252899.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives OVERWRITE false; force only skips the
            // already-downloaded check above.
            intent.putExtra("com.mivorio.dev137436.app252899.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            // Responses of type text/html are listed as unacceptable to the downloader.
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev137436.app252899.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // Counted only here, where a download really starts: the returns above never reach
            // onDownloadFinished. The builder is shared, so clear the text left over from a
            // previous progress update.
            startForegroundNotification(buildNotification()
                    .setContentText("")
                    .build());
            // The URI is added to the pending set once the downloader has been started, so a
            // repeat call for the same URI returns true at the top instead of starting a second
            // download.
            startService(intent);
            addPendingDownload(media);
            return true;
        }
        return false;
    }

    @Override
    public final CacheState getStatus(String media) {
        if (cacheMap != null) {
            // Entries the map does not know come back with whatever status getStatus gives; with
            // no map the result is NONE.
            return cacheMap.getStatus(media);
        }
        return CacheState.NONE;
    }

    /**
     * Get cache directory.
     * @return Cache directory path.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Used both by deleteListener and by deleteCache's delete callback.
     */
    final void broadcastDeleted(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", fileUri);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCacheFlag(String media, boolean markCached) {
        // Changes only the downloaded flag in the map; no file is touched and no download starts.
        if (cacheMap != null) {
            cacheMap.setDownloaded(media, markCached);
        }
    }

    final void broadcastError() {
        // Sends an ERROR with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String filename) {
        // Starts a plain (non-merge) load of filename, skipping empty names and a name whose load
        // is already running.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loaderFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
        loaderFilename = filename;
        // Started with startService, not as a foreground service as the saver is.
        startService(intent);
        // The pending cache is being loaded now.
        if (filename.equals(pendingCacheKey)) {
            pendingCacheKey = "";
        }
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the given cache file to merge it into the current cache and delete it.
     * @param filename
     */
    public final void loadCache(String filename) {
        // Requires a non-null filename; an empty one is ignored. The merge-and-delete load it
        // starts does not set loaderFilename, so merge results are handled apart from plain loads.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the flag that markNotFound writes after a merge or after a not-found merge
                // load.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // Names flagged as not found and the current cache are skipped. MERGE_AND_DELETE sends the
        // loaded result through mergeCache.
        if (!notFound && !filename.equals(currentCacheKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void setActiveCache(String filename) {
        // Requires a non-null filename; an empty one is ignored.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            // Asking for the cache that is already active does nothing.
            if (filename.equals(currentCacheKey)) {
                return;
            }
            if (currentCacheKey != null && currentCacheKey.length() > 0) {
                // With a named cache active, its map is registered and saved under the old name,
                // and switchCache then swaps without merging. The save runs even if nothing has
                // changed.
                registerCacheMap(currentCacheKey, cacheMap);
                saveCache(currentCacheKey);
            } else {
                // With no cache named yet, the entries recorded so far are merged into the new
                // cache. For example, downloads made while currentCacheKey is "", followed by
                // setActiveCache("a"), keep their entries under "a".
                switchCache(filename, true);
                return;
            }
        }
        // Also reached when the map is null after onDestroy, which gives a fresh or registered map
        // with no merge.
        switchCache(filename, false);
    }

    final boolean isPendingDownload(String fileUri) {
        if (pendingDownloads == null) {
            return false;
        }
        if (fileUri == null) {
            return false;
        }
        // Null means no download is pending; a null URI is never pending.
        return pendingDownloads.contains(fileUri);
    }

    public final void cancelDownload(String media) {
        if (cacheMap == null) {
            return;
        }
        if (media == null || media.length() <= 0) {
            return;
        }
        // Only QUEUED or DOWNLOADING entries get a CANCEL intent. Their status changes when the
        // downloader's CANCELLED broadcast arrives, not here.
        final CacheState status = cacheMap.getStatus(media);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.mivorio.dev137436.app252899.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", media);
            intent.putExtra("com.mivorio.dev137436.app252899.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev137436.app252899.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
            startService(intent);
        }
    }

    public final boolean deleteCache(final String media) {
        // Returns false with nothing changed when there is no map, no media, no network, or the
        // entry is not marked downloaded.
        if (cacheMap == null) {
            return false;
        }
        if (media == null || media.length() <= 0) {
            return false;
        }
        if (!NetworkState.isAvailable()) {
            return false;
        }
        if (!cacheMap.isDownloaded(media)) {
            return false;
        }
        final String saveTo = cacheMap.getPath(media);
        // An entry marked downloaded but without a path returns true with nothing changed.
        if (saveTo == null || saveTo.length() <= 0) {
            return true;
        }
        File downloaded = new File(saveTo);
        if (downloaded.exists()) {
            // The map that holds the entry, kept for the result: the service may be destroyed or
            // switched to another cache by then.
            final AudioCacheMap map = cacheMap;
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // On success the captured map is updated and DELETED is broadcast; on
                        // failure the entry stays marked downloaded and an error carries the path.
                        map.setDownloaded(media, false);
                        map.setStatus(media, CacheState.READY);
                        broadcastDeleted(media, saveTo);
                    } else {
                        broadcastErrorMessage(media, getString(R.string.unable_to_delete_file, saveTo));
                    }
                }
            });
            deleteTask.execute(saveTo);
        } else {
            // When the file is already gone, the flags are reset at once and no DELETED broadcast
            // is sent.
            cacheMap.setDownloaded(media, false);
            cacheMap.setStatus(media, CacheState.READY);
        }
        // True means the deletion was started or was not needed, not that it succeeded.
        return true;
    }

    public final CacheItem getCacheItem(String media) {
        // Goes to CacheItem.empty() when the service has no map.
        if (cacheMap != null) {
            return cacheMap.getItem(media);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String media) {
        if (cacheMap != null) {
            // contains reports whether the map knows the entry at all, while hasCachedFile reports
            // its downloaded flag.
            return cacheMap.contains(media);
        }
        return false;
    }

    public final boolean hasCachedFile(String media) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(media);
        }
        return false;
    }

    /**
     * Get the filesystem path for a cached media URL.
     * @param media Media URI.
     * @return Cached file path.
     */
    public final String getCachedPath(String media) {
        if (cacheMap != null) {
            // The stored path for the entry, which downloadFileWithAutoplay sets with
            // generatePath.
            return cacheMap.getPath(media);
        }
        return "";
    }

    public final String getCacheName(String media) {
        if (cacheMap != null) {
            return cacheMap.getName(media);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current cache or after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so the action alone does not tell them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new AudioBinder wrapping this instance is returned for each bind.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first because the receiver registrations below and every broadcast need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one has the id "audio_cache" that
        // buildNotification uses, low importance, no lights, vibration or badge, and is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced only when null or EMPTY; any other map set before onCreate is kept and gets the
        // broadcast listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cacheMap.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            // Receives the downloader's five result actions, each handled in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252899.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, a newly registered loader receiver starts with no load in flight.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results for downloads of caches other than the current one, which the downloader
            // receiver forwarded to AudioCacheUpdater.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results that arrive after this point are not handled by this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after saverFilename was reset to "", so the duplicate guard cannot block it. The
        // SAVED result of this save reaches no receiver of this instance.
        saveCurrent();
        if (cacheMap != null) {
            // The map stays in the static registry, so its listeners are detached to stop it from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the public methods fall back to their no-map results.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that has an action; START and SET_ITEM are accepted but do
        // nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.START")) {
            // Nothing to do.
        } else
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache. If both are empty,
            // startSaver ignores the call.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            boolean checkChanges = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.ONLY_IF_CHANGED", false);
            // Save only if full save or the cache has changed.
            if (!checkChanges || hasPendingChanges()) {
                saveCache(filename);
            }
        } else
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
            // Same fallback as for saving. A load of the current cache ends in
            // switchCache(filename, true) when it completes.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            startLoader(filename);
        } else
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
            // Overwrite existing file.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT");
            downloadFileWithAutoplay(fileUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.mivorio.dev137436.app252899.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
            // Goes through deleteCache, whose return value is dropped here.
            deleteCache(fileUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed
        // unless new start commands arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    /**
     * Handles downloader results. A result is acted on when it names the current cache or when the
     * current map already knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started for the active cache; the intent carries the cache
            // name in AUDIO_CACHE_FILENAME.
            boolean current = (filename != null && filename.equals(currentCacheKey));
            if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String media = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                if (media != null && media.length() > 0) {
                    if (current || cacheMap.contains(media)) {
                        String saveTo = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.TO_PATH");
                        cacheMap.setStatus(media, CacheState.DOWNLOADING);
                        // The URI is recorded as pending here too, so later results for it count
                        // it finished even when this instance did not queue it.
                        addPendingDownload(media);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app252899.extra.FROM_URI", media);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app252899.extra.TO_PATH", saveTo);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String media = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                if (media != null && media.length() > 0) {
                    if (current || cacheMap.contains(media)) {
                        String saveTo = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the status broadcast
                        // already sees the entry as downloaded.
                        cacheMap.setDownloaded(media, true);
                        cacheMap.setStatus(media, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and the rest of the
                                    // handling goes on.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be computed before removePendingDownload, since after removal
                        // isPendingDownload is false.
                        boolean removePending = current || isPendingDownload(media);
                        removePendingDownload(media);
                        broadcastDownloaded(media, saveTo);
                        // The counter is decremented only for current-cache or pending downloads,
                        // keeping it in step with the foreground notification.
                        if (removePending) {
                            onDownloadFinished();
                        }
                    }
                    // Results for another cache are also forwarded to AudioCacheUpdater with
                    // SET_DOWNLOADED, key and path, even after the current map was updated above.
                    // Its results come back through AudioCacheUpdaterReceiver.
                    if (!current) {
                        String saveTo = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.TO_PATH");
                        if (filename != null && media != null && saveTo != null
                            && filename.length() > 0 && media.length() > 0 && saveTo.length() > 0) {
                            Intent actionIntent = new Intent(
                                    "com.mivorio.dev137436.app252899.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                actionIntent.putExtras(intent.getExtras());
                            }
                            actionIntent.putExtra("com.mivorio.dev137436.app252899.extra.AUDIO_CACHE_FILENAME", filename);
                            actionIntent.putExtra("com.mivorio.dev137436.app252899.extra.KEY", media);
                            actionIntent.putExtra("com.mivorio.dev137436.app252899.extra.PATH", saveTo);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, actionIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String media = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                if (media != null && media.length() > 0) {
                    if (current || cacheMap.contains(media)) {
                        // Both extras default to 0 when absent. For example, 512000 of 2048000
                        // bytes shows a quarter-full bar, while totals of 0 give an empty bar.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app252899.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app252899.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String saveTo = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.TO_PATH");
                        if (saveTo != null) {
                            // Only the name part of the target path is shown as the notification
                            // text.
                            fileName = getFileName(saveTo);
                        }
                        Notification notification = buildNotification()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id as the foreground notification, so the progress replaces
                        // what startForegroundNotification showed.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String media = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                if (media != null && media.length() > 0) {
                    if (current || cacheMap.contains(media)) {
                        cacheMap.setStatus(media, CacheState.CANCELLED);
                        // Computed before the removal for the same reason as in the DOWNLOADED
                        // branch.
                        boolean removePending = current || isPendingDownload(media);
                        if (removePending) {
                            removePendingDownload(media);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.mivorio.dev137436.app252899.FileDownloader.broadcast.ERROR".equals(action)) {
                String media = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FROM_URI");
                if (media != null && media.length() > 0) {
                    if (current || cacheMap.contains(media)) {
                        cacheMap.setStatus(media, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE");
                        // Sends the downloader's message when there is one, otherwise a plain
                        // error with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(media, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean removePending = current || isPendingDownload(media);
                        if (removePending) {
                            removePendingDownload(media);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge loads go through mergeCache; plain loads count only when they
     * are for the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = mergeCache(filename);
                        if (merged) {
                            // The merged state exists only in memory, so it is stamped as changed
                            // to make the next saveCurrent write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load that finishes after the active cache has changed is
                        // ignored.
                        if (filename.equals(currentCacheKey)) {
                            // The loaded map is registered under filename, so switchCache takes
                            // the registered branch and merges the current map into it.
                            switchCache(filename, true);
                            if (filename.equals(pendingCacheKey)) {
                                pendingCacheKey = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                // Only a cancel for the tracked plain load is announced.
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is flagged so loadCache will not ask again, and
                // nothing is broadcast. A missing file for the tracked plain load sends an error
                // instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped silently; only the tracked plain load reports
                // one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each of the three outcomes acts only for the save in flight, clears
     * saverFilename and then starts any load waiting in pendingCacheKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // The save time is the time the save started, so a change made while it ran
                    // stays pending; hasPendingChanges compares it with lastChangeTime.
                    lastSaveTime = saverStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app252899.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app252899.extra.FILENAME", filename);
                    // Rebroadcast under this service's own SAVED action with the same filename.
                    broadcastManager.sendBroadcast(savedIntent);
                    saverFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        // startLoader already clears pendingCacheKey when the names match; the
                        // next line clears it even when startLoader returned early.
                        startLoader(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        startLoader(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // A failed save leaves lastSaveTime unchanged, so the changes stay pending.
                    broadcastError();
                    saverFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        startLoader(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests for caches other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.KEY");
                // An empty key ends the handling; the intent carries one action, so nothing else
                // is skipped.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY", false);
                // Autoplay runs here because these downloads belong to a cache that is not
                // current.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app252899.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in either case, but a download is counted as finished
                // only if it is still pending here.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // A cancel or error from the updater only clears pending state; nothing else is
                // broadcast.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
            if ("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }
}
