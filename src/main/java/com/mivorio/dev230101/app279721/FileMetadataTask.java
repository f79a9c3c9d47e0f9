package com.mivorio.dev230101.app279721;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title, artist and album of a track given by its path. A file: URI is read as its
 * path, and an http(s) address through the retriever's network data source.
 */
public class FileMetadataTask extends MetadataTask<String> {
    public FileMetadataTask(AsyncTaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata readMetadata(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lowerPath = path.toLowerCase();
            if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://")) {
                // The one-argument form takes local paths only.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else if (lowerPath.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(path).getPath());
            } else {
                retriever.setDataSource(path);
            }
            return fromRetriever(retriever);
        } finally {
            // This runs in finally, so the retriever is released even when reading throws.
            releaseQuietly(retriever);
        }
    }
}
