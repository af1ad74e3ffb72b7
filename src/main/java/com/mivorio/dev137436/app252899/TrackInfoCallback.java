package com.mivorio.dev137436.app252899;

/**
 * Receives the tags of a track; null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
