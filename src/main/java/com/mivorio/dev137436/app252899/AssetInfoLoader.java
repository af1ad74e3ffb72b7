/*
 * Reads the embedded title and bitrate of one bundled audio asset with MediaMetadataRetriever and
 * returns them as ListenerStats, or empty stats when reading throws; it closes the descriptor it
 * is handed.
 */
package com.mivorio.dev137436.app252899;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title and bitrate of an audio file bundled as an asset.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes, since an asset descriptor
            // can point inside a larger packed file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return ListenerStats.ofFile(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (RuntimeException e) {
            // An unreadable or unsupported source gives empty stats instead of an exception.
            return ListenerStats.empty();
        } finally {
            RemoteInfoLoader.release(retriever);
            try {
                // Only the first descriptor is read and closed.
                files[0].close();
            } catch (IOException e) {
                // Nothing more to read from it.
            }
        }
    }
}
