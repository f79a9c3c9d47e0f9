package com.mivorio.dev230101.app279721;

/**
 * One entry of an AudioCacheMap: whether the URL's file is kept in the cache, the file's name
 * inside the cache directory, the entry's status and its download progress.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * True while the file named by filename holds the downloaded audio.
     */
    public boolean retained;
    /**
     * The file's name inside the cache directory, not a path. Null while no file was assigned.
     */
    public String filename;
    /**
     * Starts at NONE, so a new item and empty() agree.
     */
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new item with no file, status NONE and no progress. Each call returns a new instance, so
     * changing one never changes another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy, so that callers on other threads read a snapshot the map does not change later.
     */
    CacheItem copy() {
        // String and the enum are immutable, so copying the fields gives a snapshot that no later
        // change to this item reaches.
        CacheItem item = new CacheItem();
        item.retained = retained;
        item.filename = filename;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
