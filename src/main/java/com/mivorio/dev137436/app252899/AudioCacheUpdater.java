/*
 * Marks one entry of an audio cache file as downloaded and reports the outcome by local broadcast.
 * On the worker thread, onHandleIntent loads the map from the file, sets the key's path,
 * downloaded flag and status, and saves it back. It sends SAVED, CANCELLED or ERROR with the
 * request's extras. Load and save each run under their own token held in task. On the main thread,
 * onStartCommand posts the foreground notification on API 26+, records the request in lastIntent
 * and answers CANCEL by flagging that token.
 */
package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    private boolean isForeground;
    /** The request started last; it and isForeground are read and written under this lock. */
    private Intent lastIntent;
    /**
     * Holds the token of the load or save now running; onStartCommand and onDestroy on the main
     * thread cancel through it.
     */
    private volatile Cancelable task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once, so the null check and the cancel act on the same token
        // even if the worker clears task in between.
        Cancelable running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The label lets any failed step break out of the whole branch to the foreground release
        // at the end, which a return would skip.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app252899.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be present and non-empty. The first one missing
                // sends ERROR, and nothing is loaded or saved.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    broadcastError(intent);
                    break handleIntent;
                }
                String key = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    break handleIntent;
                }
                String path = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handleIntent;
                }

                // A fresh map is filled from the file, so the update applies to the file's current
                // contents rather than to a map registered elsewhere.
                AudioCacheMap cacheMap = new AudioCacheMap();
                Cancelable token = task = new CancelToken();
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. A missing file lets the update go on with the map as constructed,
                // which the save below then writes.
                try {
                    cacheMap.load(this, cacheFilename, token);
                    // A cancelled load sends CANCELLED and stops before anything is changed or
                    // saved.
                    if (token.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        break handleIntent;
                    }
                    task = null;
                } catch (FileNotFoundException e) {
                    // Ignore: new cache map
                } catch (IOException e) {
                    // Any other read failure sends ERROR, and save is never called.
                    e.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    break handleIntent;
                }
                // The key's entry gets the new path, the downloaded flag and DOWNLOADED status.
                // The map with these changes is then saved under the same filename it was read
                // from.
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    broadcastError(intent);
                    break handleIntent;
                }

                token = task = new CancelToken();
                boolean error = false;
                try {
                    cacheMap.save(this, cacheFilename, token);
                    if (token.isCancelled()) {
                        broadcastCancelled(intent);
                        break handleIntent;
                    }
                    task = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }

                // SAVED carries the request's extras, so a listener can tell which key and path
                // were stored.
                if (!error) {
                    Intent bi = new Intent();
                    bi.setAction("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        bi.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(bi);
                } else {
                    broadcastError(intent);
                }
            } else if ("com.mivorio.dev137436.app252899.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Always reached, whether the request succeeded, failed, was cancelled or had a null
        // intent. Only the request started last drops the foreground state; one started while
        // this one ran keeps it.
        synchronized (this) {
            // Compared by reference: IntentService hands onHandleIntent the same Intent object
            // onStartCommand received, so a later start replacing lastIntent makes this check
            // fail.
            if (isForeground && intent == lastIntent) {
                stopForeground(true);
                isForeground = false;
            }
        }
    }

    /**
     * putExtras(Intent) copies every extra of the request; a null request yields an ERROR
     * broadcast with no extras.
     */
    private void broadcastError(@Nullable Intent intent) {
        Intent bi = new Intent();
        bi.setAction("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent);
        }
        localBroadcastManager.sendBroadcast(bi);
    }

    private void broadcastCancelled(@Nullable Intent intent) {
        Intent bi = new Intent();
        bi.setAction("com.mivorio.dev137436.app252899.AudioCacheUpdater.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(bi);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Recorded under the lock onHandleIntent takes, so the worker compares against the
                // request started last.
                synchronized (this) {
                    lastIntent = intent;
                    isForeground = true;
                    startForeground(notificationId, notification);
                }
            }
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs requests one at a time and would
            // reach this one only after the running load or save ends. After the cancel, the
            // notification is dropped and stopSelf ends the service, whose onDestroy cancels
            // again.
            if (action != null && action.equals("com.mivorio.dev137436.app252899.AudioCacheUpdater.action.CANCEL")) {
                Cancelable running = task;
                if (running!=null) {
                    running.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
