/*
 * Saves an audio cache map, already registered with AudioCacheService, to its file on the
 * IntentService worker thread and reports the outcome by local broadcast. Each start first passes
 * through onStartCommand on the main thread. On API 26+ it posts the foreground notification and
 * records the request in lastIntent. It also answers a CANCEL action by flagging the running
 * token, then queues the intent. onHandleIntent then saves with a fresh CancelToken and sends
 * SAVED, CANCELLED or ERROR, each carrying the request's extras.
 */
package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same channel id and the same notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;
    /** The request started last; it and isForeground are read and written under this lock. */
    private Intent lastIntent;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand and onDestroy on
     * the main thread, so a new token must be visible across threads.
     */
    private volatile Cancelable task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one whose id already exists does not add a
        // second channel.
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
        // Cancels a save still in progress when the service is torn down, as after a CANCEL start
        // calls stopSelf.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean error = false;
        // A missing or empty filename, or no map registered under it, ends in an ERROR broadcast
        // rather than an exception.
        String cacheFilename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(cacheFilename);
        if (cacheMap == null || cacheFilename == null || cacheFilename.length() <= 0) {
            error=true;
        } else {
            // The local copy keeps this request's token even if onDestroy sets task to null during
            // the save, so the isCancelled check below reads the token that was cancelled.
            Cancelable token = task = new CancelToken();
            try {
                cacheMap.save(this, cacheFilename, token);

                Intent bi;
                if (token.isCancelled()) {
                    bi = new Intent();
                    bi.setAction("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.CANCELLED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        bi.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(bi);
                } else {
                    bi = new Intent();
                    bi.setAction("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        bi.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(bi);
                }
            }catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            Intent bi = new Intent();
            bi.setAction("com.mivorio.dev137436.app252899.AudioCacheSaver.broadcast.ERROR");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bi.putExtras(intent);
            }
            localBroadcastManager.sendBroadcast(bi);
        }

        // Drops the foreground notification after the request started last; one started while
        // this one ran keeps it. The next start on API 26+ posts it again.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                synchronized (this) {
                    lastIntent = intent;
                    isForeground = true;
                    startForeground(notificationId, notification);
                }
            }
            String action = intent.getAction();
            // CANCEL is handled here because the worker runs requests one at a time and would
            // reach this one only after the running save ends. Flagging the token reaches that
            // save now. stopSelf then ends the service, whose onDestroy cancels again.
            if (action != null && action.equals("com.mivorio.dev137436.app252899.AudioCacheSaver.action.CANCEL")) {
                if (task!=null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent, a CANCEL one included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
