package com.mivorio.dev230101.app279721;

/**
 * Told of every status set on an AudioCacheMap entry. It may be called on any thread that
 * changes the map, the main thread or a worker.
 */
public interface StatusListener {
    /**
     * Implementations that touch views must hand the work to the main thread themselves.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
