package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries, keyed by URL. Services change it from worker threads and from the main
 * thread, so every access holds the map's lock; the listeners are called after it is released.
 * Entries are kept in access order, and past the capacity the least recently used one is dropped
 * and its cached file deleted.
 *
 * <p>The cache file written by save and read by load is one of the app's private files:
 * an int version (1), an int entry count, then per entry, eldest first: the key (UTF), the
 * retained flag (boolean), whether a file name follows (boolean) and the file name (UTF), the
 * status name (UTF) and the progress (int).
 */
public class AudioCacheMap {

    /**
     * Told when the map itself deletes a cached file, which happens when an entry is dropped
     * because the map is full.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder that AudioCacheService replaces with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev230101.app279721/cache/audio";

    /**
     * Read without the lock and called after it is released, so a listener may call back into the
     * map.
     */
    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Key and path of dropped entries whose files still have to be deleted. They are deleted once
     * the lock is released, so that no file work happens while other threads wait.
     */
    private final List<String[]> evicted = new ArrayList<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    /**
     * A capacity of 0 or less means no limit.
     */
    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument puts the map in access order: get and put move an entry to the
        // youngest end, so readers such as getItem and getStatus count as use. containsKey and
        // iteration do not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put, so one new key drops at most one entry. With capacity 3,
                // putting a fourth key drops the least recently used of the three.
                if(AudioCacheMap.this.capacity > 0 && size() > AudioCacheMap.this.capacity) {
                    CacheItem item = eldest.getValue();
                    // Only an entry that is retained and has a file name has its file deleted; any
                    // other entry is just dropped.
                    if(item.retained && item.filename != null) {
                        // The path is built now because the entry is gone once this returns true.
                        // The file is deleted later, outside the lock.
                        evicted.add(new String[] { eldest.getKey(), getDirectory() + "/" + item.filename });
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The cache folder on external storage. The downloader writes into it, and it is created
     * before a download starts.
     */
    public String getDirectory() {
        // Built on every call from the external storage root, so the result follows whatever that
        // root currently is.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, so that it does not change under a reader on another thread, or
     * CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.retained;
    }

    /**
     * The entry's file name inside the cache directory, or "" when it has none.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filename != null ? item.filename : "";
    }

    /**
     * The full path of the entry's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        String filename = getFileName(key);
        // An entry without a file name gives "", never the bare directory.
        return filename.length() > 0 ? getDirectory() + "/" + filename : "";
    }

    public void setCached(String key, boolean cached) {
        if(key == null) {
            return;
        }
        synchronized (this) {
            obtain(key).retained = cached;
        }
        // obtain may have added an entry and so dropped the eldest; its file is deleted here,
        // after the lock is released.
        deleteEvictedFiles();
    }

    /**
     * The same flag as setCached: a downloaded file is a cached one.
     */
    public void setDownloaded(String key, boolean downloaded) {
        setCached(key, downloaded);
    }

    public void setFileName(String key, String filename) {
        if(key == null) {
            return;
        }
        synchronized (this) {
            obtain(key).filename = filename;
        }
        deleteEvictedFiles();
    }

    /**
     * Only the file name part of the path is kept; the directory is always getDirectory().
     */
    public void setPath(String key, String path) {
        // "/any/dir/a.mp3" is stored as "a.mp3".
        setFileName(key, new File(path).getName());
    }

    public void setProgress(String key, int progress) {
        if(key == null) {
            return;
        }
        synchronized (this) {
            obtain(key).progress = progress;
        }
        deleteEvictedFiles();
    }

    /**
     * Every call is reported to statusListener, even when the status does not change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if(key == null) {
            return;
        }
        synchronized (this) {
            obtain(key).status = status;
        }
        deleteEvictedFiles();
        // Reported after the lock is released, so the listener never runs while other threads wait
        // on the map.
        reportStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if(key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        deleteEvictedFiles();
        reportStatus(key, status);
    }

    /**
     * A new file name for the URL, keeping the extension of its last path segment (such as
     * ".mp3"), that no file in the cache directory and no entry uses yet. It is not stored; the
     * caller stores it with setFileName.
     */
    public String createFileName(String key) {
        String extension = extensionOf(key);
        File directory = new File(getDirectory());
        String name;
        do {
            name = UUID.randomUUID().toString().replace("-", "") + extension;
        } while(new File(directory, name).exists() || isFileNameUsed(name));
        return name;
    }

    /**
     * Copies the other map's entries that this map lacks. Entries present in both keep this
     * map's values.
     */
    public void merge(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so two maps merging into
        // each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        // Each put of a new key can drop the eldest entry when the map is full, so merged entries
        // can push out older ones.
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : entries) {
                if(!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        deleteEvictedFiles();
    }

    /**
     * Reads the app's private file into this map, replacing entries with the same key. A missing
     * file throws FileNotFoundException and a damaged one IOException. Once the task is cancelled
     * it returns early and leaves the map unchanged.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int version = in.readInt();
            if(version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version + " in " + filename);
            }
            int count = in.readInt();
            // A negative count is rejected here. A count larger than the data runs into end of
            // file, and the resulting EOFException is also an IOException.
            if(count < 0) {
                throw new IOException("Damaged cache file " + filename);
            }
            // Entries are collected apart from the map, so a damaged or cancelled file leaves the
            // map unchanged.
            LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
            for(int i = 0; i < count; i++) {
                if(task != null && task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.retained = in.readBoolean();
                item.filename = in.readBoolean() ? in.readUTF() : null;
                String status = in.readUTF();
                try {
                    item.status = CacheItem.Status.valueOf(status);
                } catch (IllegalArgumentException e) {
                    // An unknown status name is turned into IOException, so callers see one kind
                    // of damaged-file error.
                    throw new IOException("Damaged cache file " + filename + ": unknown status " + status);
                }
                item.progress = in.readInt();
                loaded.put(key, item);
            }
            if(task != null && task.isCancelled()) {
                return;
            }
            synchronized (this) {
                // Entries are put eldest first, the order save wrote them in. Past the capacity,
                // the eldest are dropped first.
                items.putAll(loaded);
            }
            deleteEvictedFiles();
        } finally {
            // Closed on every path, including the early return after a cancel.
            in.close();
        }
    }

    /**
     * Writes this map to the app's private file. It writes a temporary file first and renames it
     * over the old one, so a cancelled or failed save leaves the old file as it was. Once the task
     * is cancelled it returns early without an error.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        // Copied under the lock; the writing below runs without holding it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // A file named "cache" is written as "cache.tmp" first.
        String tempName = filename + ".tmp";
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            // The count is written before the entries. A save cancelled midway leaves the count
            // wrong, but that temporary file is deleted in the finally block.
            out.writeInt(entries.size());
            for(Map.Entry<String, CacheItem> entry : entries) {
                if(task != null && task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.retained);
                if(item.filename != null) {
                    out.writeBoolean(true);
                    out.writeUTF(item.filename);
                } else {
                    out.writeBoolean(false);
                }
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
            out.flush();
            if(task != null && task.isCancelled()) {
                return;
            }
            // Set only once every entry is written and flushed; until then the finally block
            // deletes the temporary file.
            complete = true;
        } finally {
            try {
                out.close();
            } finally {
                // Runs even when close throws, so no partial temporary file survives a failed
                // save.
                if(!complete) {
                    context.deleteFile(tempName);
                }
            }
        }
        // The old file is replaced only here, after a complete write.
        if(!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write cache file " + filename);
        }
    }

    /**
     * The entry for key, created with status NONE when missing. The caller holds the lock.
     */
    private CacheItem obtain(String key) {
        // Called with the lock held. put of a new key may queue an evicted file, so every caller
        // must call deleteEvictedFiles after releasing the lock.
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies of all entries, eldest first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Copies, so callers can read them after the lock is released while the map keeps
            // changing.
            entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    private synchronized boolean isFileNameUsed(String name) {
        for(CacheItem item : items.values()) {
            if(name.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    private void reportStatus(String key, CacheItem.Status status) {
        // The volatile field is read once, so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if(listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Deletes the files of entries dropped for capacity and reports each to deleteListener. A file
     * that is already gone counts as deleted.
     */
    private void deleteEvictedFiles() {
        List<String[]> dropped;
        synchronized (this) {
            if(evicted.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so each dropped file is handled once even when
            // several threads get here.
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }
        CacheDeleteListener listener = deleteListener;
        for(String[] entry : dropped) {
            File file = new File(entry[1]);
            // A file that no longer exists counts as deleted even when delete() returns false.
            boolean deleted = file.delete() || !file.exists();
            if(listener != null) {
                listener.onFileDeleted(entry[0], entry[1], deleted);
            }
        }
    }

    /**
     * The extension of the URL's last path segment with its dot, lower case, or "" when it has
     * none or it does not look like one (more than 5 characters, or not letters and digits).
     */
    private static String extensionOf(String url) {
        String path = url;
        int end = path.length();
        int query = path.indexOf('?');
        if(query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // Only a '#' before the '?' moves the end; one after it is already cut off.
        if(fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        // Skip the scheme and host, so "http://example.com" has no extension
        int scheme = path.indexOf("://");
        if(scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            // A URL with no '/' after the host has no path and so no extension.
            path = slash >= 0 ? path.substring(slash) : "";
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // A leading dot (".mp3") or a trailing dot ("song.") gives no extension.
        if(dot <= 0 || dot == segment.length() - 1) {
            return "";
        }
        String extension = segment.substring(dot + 1);
        if(extension.length() > 5) {
            return "";
        }
        for(int i = 0; i < extension.length(); i++) {
            if(!Character.isLetterOrDigit(extension.charAt(i))) {
                return "";
            }
        }
        // Locale.US makes lower-casing the same on every device locale.
        return "." + extension.toLowerCase(Locale.US);
    }
}
