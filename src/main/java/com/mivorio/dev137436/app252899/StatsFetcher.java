package com.mivorio.dev137436.app252899;

/**
 * Listener statistics of a live stream. MetadataLoader fetches and parses the station's status
 * page; this class names the listener that a fetch reports to.
 */
final class StatsFetcher {
    private StatsFetcher() {
    }

    /**
     * Receives the statistics of a stream, or the stream's status-page URL and an event value
     * when they could not be had.
     */
    interface PlaybackListener {
        void onStats(ListenerStats stats);

        void onError(String url, int eventValue);
    }
}
