/*
 * On the task's background thread, opens the given location with MediaMetadataRetriever and
 * returns its title and bitrate as ListenerStats. It returns empty stats when the source can't be
 * read.
 */
package com.mivorio.dev137436.app252899;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of an audio file at a URL or a local path.
 */
public class RemoteInfoLoader extends TrackInfoTask<String> {
    public RemoteInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix also matches https. Network sources go through the overload that takes
            // request headers, and here there are none.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return ListenerStats.ofFile(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (RuntimeException e) {
            return ListenerStats.empty();
        } finally {
            // Runs after both success and failure, so the retriever's native resources are freed
            // either way.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more is read from it.
        }
    }
}
