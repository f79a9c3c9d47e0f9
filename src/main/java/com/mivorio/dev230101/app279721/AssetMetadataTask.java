package com.mivorio.dev230101.app279721;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist and album of a track packed in the assets. The task owns the descriptor
 * it is given and closes it when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(AsyncTaskListener<TrackMetadata> listener) {
        super(listener);
    }

    /**
     * The descriptor is closed here whether reading succeeds or throws, so callers must not use it
     * afterwards.
     */
    @Override
    protected TrackMetadata readMetadata(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file, so the offset and length are needed.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return fromRetriever(retriever);
        } finally {
            // The retriever is released first, while the descriptor it was reading from is still
            // open.
            releaseQuietly(retriever);
            try {
                descriptor.close();
            } catch (IOException | RuntimeException e) {
                // A failed close must not hide the metadata already read.
                e.printStackTrace();
            }
        }
    }
}
