package com.mivorio.dev230101.app279721;

/**
 * Receives the outcome of a background task on the main thread: either its result, with the
 * exception that ended it early or null, or the news that it was cancelled.
 */
public interface AsyncTaskListener<T> {
    /**
     * The result may be a placeholder (such as TrackMetadata.empty()) when e is not null.
     */
    void onComplete(T result, Exception e);

    /**
     * Called instead of onComplete, never together with it.
     */
    void onCancelled();
}
