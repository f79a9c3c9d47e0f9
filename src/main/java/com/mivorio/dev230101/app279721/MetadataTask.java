package com.mivorio.dev230101.app279721;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the metadata readers. A subclass reads one source in the background; any
 * exception it throws is kept and handed to the listener together with TrackMetadata.empty().
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final AsyncTaskListener<TrackMetadata> listener;
    /** Written on the worker thread, read in onPostExecute, which AsyncTask orders after it. */
    private volatile Exception exception;

    protected MetadataTask(AsyncTaskListener<TrackMetadata> listener) {
        this.listener = listener;
    }

    /**
     * Reads the metadata of one source. Runs on the worker thread.
     */
    protected abstract TrackMetadata readMetadata(P source) throws Exception;

    @Override
    protected TrackMetadata doInBackground(P... params) {
        try {
            // Only the first source is read and any further params are ignored. An empty call
            // throws ArrayIndexOutOfBoundsException, which is caught below and reported like any
            // other failure.
            return readMetadata(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
            // The listener always gets a non-null result, and a failure shows as empty metadata
            // plus the exception.
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // exception stays null after a successful read.
        listener.onComplete(result, exception);
    }

    /**
     * Runs instead of onPostExecute once cancel() was called, whatever doInBackground returned.
     */
    @Override
    protected void onCancelled(TrackMetadata result) {
        listener.onCancelled();
    }

    /**
     * Builds the description from the title, artist and album that the retriever reports,
     * skipping those that are missing or blank. The retriever must already have its data source.
     */
    static TrackMetadata fromRetriever(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM
        };
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            // Blank values are skipped, so no stray separator appears: title "Song", no artist and
            // album " LP " give "Song - LP".
            if (value != null && value.trim().length() > 0) {
                if (description.length() > 0) {
                    description.append(" - ");
                }
                description.append(value.trim());
            }
        }
        return new TrackMetadata(description.toString());
    }

    /**
     * release() declares IOException on newer platforms and nothing on older ones, so any
     * exception is caught; a failed release must not hide the metadata already read.
     */
    static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
