package com.mivorio.dev137436.app252899;

import android.os.AsyncTask;

/**
 * Looks up the information of one track in the background and hands it to its listener on the
 * main thread; a cancelled task hands nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {
    private final TrackInfoLoaderListener listener;

    protected TrackInfoTask(TrackInfoLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onTrackInfoLoaded(stats);
    }
}
