package com.mivorio.dev137436.app252899;

/**
 * How an episode that is not cached yet is played: streamed, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
