package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra into a new map on the worker thread and
 * registers the map under that name. It reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED by
 * local broadcast, carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    private volatile Cancelable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancelable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app252899.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        Cancelable token = new CancelToken();
        task = token;
        String result;
        try {
            cacheMap.load(this, filename, token);
            if (token.isCancelled()) {
                result = "CANCELLED";
            } else {
                // The service looks the map up by name when LOADED arrives.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        task = null;
        Intent bi = new Intent("com.mivorio.dev137436.app252899.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent);
        localBroadcastManager.sendBroadcast(bi);
    }
}
