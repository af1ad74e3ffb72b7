package com.mivorio.dev137436.app252899;

/**
 * Where a playlist manager is with its playlist. The managers store the name in their preferences
 * and send it as the STATUS extra, and readers turn it back with valueOf, so the names stay as they
 * are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
