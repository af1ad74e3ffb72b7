package com.mivorio.dev137436.app252899;

/**
 * One entry of an AudioCacheMap: the downloaded file, its flag, its status and the saved playback
 * position.
 */
public class CacheItem {
    /**
     * Download states (NONE to ERROR) and playback states (PLAYING to STOPPED) of an audio file.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The state's text for a status line; empty for NONE.
         */
        public String getLabel(android.content.Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    /** True when the file at fileName holds the downloaded audio. */
    public boolean cached;
    public CacheState status = CacheState.NONE;
    /** Path of the downloaded file, or empty. */
    public String fileName = "";
    /** Saved playback position in milliseconds, negative for none. */
    int progress = -1;

    /**
     * An item for a URI the cache does not know.
     * @return New empty item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
