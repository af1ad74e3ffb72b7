package com.mivorio.dev137436.app252899;

/**
 * Gives the cache status and saved playback position of media URIs.
 */
public interface CacheStatusProvider {
    /**
     * Told of each change of an entry's status.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * @return Saved playback position in milliseconds, negative for none.
     */
    int getProgress(String key);

    /**
     * @return Status, NONE for an unknown key.
     */
    CacheItem.CacheState getStatus(String key);
}
