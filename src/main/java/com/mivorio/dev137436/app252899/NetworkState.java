package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: they ask the running application.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * @return True when a network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return True when the download directory (AudioCacheMap's) exists or can be made.
     */
    static boolean isStorageAvailable() {
        java.io.File dir = new java.io.File(AudioCacheMap.EMPTY.getDirectory());
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The running application. No caller of these static helpers hands a Context, and the
     * platform keeps the application in ActivityThread.
     * @return Application context.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
