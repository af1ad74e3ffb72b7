package com.mivorio.dev137436.app252899;

/**
 * The tags of a track that the track-info dialog shows.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
