package com.mivorio.dev137436.app252899;

/**
 * Receives what a TrackInfoTask found: ListenerStats.empty() when there is nothing to show.
 */
public interface TrackInfoLoaderListener {
    void onTrackInfoLoaded(ListenerStats stats);
}
