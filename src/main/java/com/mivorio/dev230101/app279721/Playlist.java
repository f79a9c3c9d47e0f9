package com.mivorio.dev230101.app279721;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and repeat and shuffle modes. Playlists are
 * built by a Builder (from the resource arrays or by a PlaylistExpander) or read from a
 * PlaylistFile.
 */
public class Playlist {

    public enum Origin {
        MANUAL
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves on: MANUAL for a user's "next", AUTOMATIC when a track completed.
     */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The source of every shuffleOrder; reset() replaces it.
     */
    private static volatile Random random = new Random();

    public String id;
    public String name;
    public String owner;
    /**
     * The asset sub-folder of the tracks, "" for the asset root.
     */
    public String folder = "";
    public Origin origin;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * The play order as item indices; set only for a SHUFFLE playlist, null otherwise.
     */
    public List<Integer> shuffleOrder;
    public List<Integer> history = new ArrayList<Integer>();
    /**
     * The tracks; never null.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The index of the current track in items, -1 for none.
     */
    public int currentIndex = -1;
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public boolean continuous;

    private Playlist() {
    }

    /**
     * Builds the playlist that the file loaded (or was given to save).
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file must hold a playlist, either loaded or given to its constructor; a null one
        // throws NullPointerException here.
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        owner = source.owner;
        folder = source.folder;
        origin = source.origin;
        repeatMode = source.repeatMode;
        shuffleMode = source.shuffleMode;
        // The lists are copied, so changes to this playlist's order, history or items leave the
        // file's playlist as it was. The AudioItem objects themselves are shared.
        shuffleOrder = (source.shuffleOrder != null) ? new ArrayList<Integer>(source.shuffleOrder) : null;
        history = new ArrayList<Integer>(source.history);
        items = new ArrayList<AudioItem>(source.items);
        currentIndex = source.currentIndex;
        autoPlay = source.autoPlay;
        shuffle = source.shuffle;
        repeat = source.repeat;
        continuous = source.continuous;
    }

    /**
     * Starts a new random source for shuffle orders.
     */
    public static void reset() {
        // Only builds after this call use the new source; shuffle orders already built stay as
        // they are.
        random = new Random();
    }

    /**
     * Whether the playlist file of the given screen exists: "&lt;screen class&gt;_playlist.json" in
     * the app's files directory, for example "Audio30767_playlist.json".
     */
    public static boolean isSaved(Context context) {
        // The file name is keyed by the context's class name, so each screen has a file of its
        // own.
        String fileName = context.getClass().getSimpleName() + "_playlist.json";
        return new File(context.getFilesDir(), fileName).exists();
    }

    /**
     * True when other is a playlist with the same non-null id.
     */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match, not even each other.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current track; an invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        // A stale index, for example 4 after the list shrank to 3 items, becomes -1 instead of
        // pointing past the end.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * The current track, or null when there is none.
     */
    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    /**
     * Moves one track back in play order. From the first track it wraps to the last only with
     * ALL_TRACKS; without a current track nothing changes.
     */
    public void previous() {
        // Without a current track positionOf gives -1, so neither branch runs.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
        }
        else if ((position == 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            // The last play-order position maps to any item in shuffle order, not necessarily the
            // last one in items.
            currentIndex = indexAt(items.size() - 1);
        }
    }

    /**
     * Moves to the next track in play order; without a current track, to the first one. MANUAL
     * always moves on. AUTOMATIC keeps the track with ONE_TRACK. Past the last track both wrap
     * only with ALL_TRACKS; otherwise the index is left unchanged and false is returned.
     * Returns true when currentIndex points at the track to play next.
     */
    public boolean advance(Advance how) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            // In shuffle order the first position can be any item.
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK repeats only when a track completes; a MANUAL next still moves on.
        if ((how == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // With 3 items, position 2 is the last. It wraps to 0 with ALL_TRACKS; otherwise the index
        // stays and false is returned.
        if (position + 1 < count) {
            position++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        }
        else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * True for a valid index whose item has a non-empty url.
     */
    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        return (item != null) && (item.url != null) && (item.url.length() > 0);
    }

    /**
     * The url of the item at index, or null.
     */
    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * Play order is shuffleOrder when it is set and covers every item, else the item order.
     */
    private boolean followsShuffleOrder() {
        // Only the length is compared. An order of 5 entries for 4 tracks is ignored, and the item
        // order is used instead.
        return (shuffleOrder != null) && (shuffleOrder.size() == items.size());
    }

    /**
     * The play-order position of an item index, -1 for an invalid index.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf gives -1 when the index is missing from shuffleOrder, which callers treat as no
        // current track.
        return followsShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * The item index at a play-order position.
     */
    private int indexAt(int position) {
        return followsShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds one track from entry i of the four parallel resource arrays; the type is the
     * lower-case name of an AudioItem.Source constant ("asset").
     */
    private static AudioItem createTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Locale.US keeps upper-casing stable in every locale; in Turkish, "i" would become a
        // dotted capital I. An unknown type throws IllegalArgumentException.
        AudioItem.Source source = AudioItem.Source.valueOf(types[i].trim().toUpperCase(Locale.US));
        return new AudioItem(files[i], titles[i], descriptions[i], source);
    }

    public static class Builder {
        public enum LoadMode {
            FROM_RESOURCES
        }

        public String id;
        public String name;
        public String owner;
        public Origin origin;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * Where the tracks come from; recorded by the caller, build() does not read it.
         */
        public LoadMode loadMode;
        public boolean autoPlay;
        public boolean shuffle;
        public boolean repeat;
        public boolean continuous;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The context is not needed to build a playlist.
         */
        public Builder(Context context) {
        }

        private Builder() {
        }

        /**
         * Replaces the tracks with one AudioItem per index of the four parallel arrays (file,
         * title, description, lower-case source type).
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // All four arrays need at least files.length entries; a shorter one throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(createTrack(files, titles, descriptions, types, i));
            }
        }

        /**
         * A new playlist with the tracks (none if none were set), no current track and folder "".
         * A SHUFFLE playlist gets a new random shuffleOrder.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.owner = owner;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied, so a later setTracks call does not change a playlist already
            // built.
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.autoPlay = autoPlay;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.continuous = continuous;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                List<Integer> order = new ArrayList<Integer>();
                // The order holds 0 to size-1 once each, so 3 tracks could give [2, 0, 1]. No
                // tracks give an empty order.
                for (int i = 0; i < tracks.size(); i++) {
                    order.add(i);
                }
                Collections.shuffle(order, random);
                playlist.shuffleOrder = order;
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was saved.
     * Loading can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum LoadState {
            NOT_STARTED,
            IN_PROGRESS,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.NOT_STARTED;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long savedTime;
        private Playlist playlist;

        /**
         * An empty file object to load into.
         */
        public PlaylistFile() {
        }

        /**
         * A file object that saves the given playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file. Throws FileNotFoundException when it does not exist, and an
         * IOException (after setting state to FAILED) when it cannot be read or is damaged. A
         * cancel stops the load between tracks and leaves no playlist behind.
         */
        public void load(Context context, String name) throws IOException {
            if (state == LoadState.NOT_STARTED) {
                state = LoadState.IN_PROGRESS;
            }
            // A cancel made before load() leaves state CANCELLED, and nothing is read.
            if (isCancelled()) {
                return;
            }
            String text;
            try {
                text = read(context, name);
            }
            catch (IOException ex) {
                state = LoadState.FAILED;
                throw ex;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = optString(json, "id");
                loaded.name = optString(json, "name");
                loaded.owner = optString(json, "owner");
                String folder = optString(json, "folder");
                loaded.folder = (folder != null) ? folder : "";
                String origin = optString(json, "origin");
                loaded.origin = (origin != null) ? Origin.valueOf(origin) : null;
                String repeatMode = optString(json, "repeatMode");
                loaded.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : null;
                String shuffleMode = optString(json, "shuffleMode");
                loaded.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : null;
                // A missing shuffleOrder stays null, while a missing history becomes an empty
                // list, never null.
                loaded.shuffleOrder = json.has("shuffleOrder") ? readIntegers(json.getJSONArray("shuffleOrder")) : null;
                loaded.history = json.has("history") ? readIntegers(json.getJSONArray("history")) : new ArrayList<Integer>();
                // A missing currentIndex reads as -1, meaning no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                loaded.autoPlay = json.optBoolean("autoPlay");
                loaded.shuffle = json.optBoolean("shuffle");
                loaded.repeat = json.optBoolean("repeat");
                loaded.continuous = json.optBoolean("continuous");
                // savedTime and items are required; without them a JSONException is thrown and
                // reported as a damaged file.
                long time = json.getLong("savedTime");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        // A cancelled load assigns neither playlist nor savedTime.
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(optString(item, "url"), optString(item, "title"), optString(item, "description"),
                        AudioItem.Source.valueOf(item.getString("source")));
                    audioItem.album = optString(item, "album");
                    audioItem.artist = optString(item, "artist");
                    audioItem.year = optString(item, "year");
                    loaded.items.add(audioItem);
                }
                // An index past the loaded items is dropped, so currentIndex 5 with 3 items
                // becomes -1.
                if (!loaded.isValidIndex(loaded.currentIndex)) {
                    loaded.currentIndex = -1;
                }
                // Both fields are set only after every item has parsed, so a failure part-way
                // leaves the earlier values.
                savedTime = time;
                playlist = loaded;
            }
            catch (JSONException | IllegalArgumentException ex) {
                state = LoadState.FAILED;
                throw new IOException("Damaged playlist file " + name, ex);
            }
        }

        /**
         * Writes the playlist given to the constructor to the named file, with the current time
         * as its saved time.
         */
        public void save(Context context, String name) throws IOException {
            // One timestamp goes both into the file and into savedTime, so the two agree.
            long time = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("savedTime", time);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("owner", playlist.owner);
                json.put("folder", playlist.folder);
                // put() with a null value removes the key, so a null field is absent from the
                // file, and load reads it back as null.
                json.put("origin", (playlist.origin != null) ? playlist.origin.name() : null);
                json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
                json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                json.put("history", new JSONArray(playlist.history));
                json.put("currentIndex", playlist.currentIndex);
                json.put("autoPlay", playlist.autoPlay);
                json.put("shuffle", playlist.shuffle);
                json.put("repeat", playlist.repeat);
                json.put("continuous", playlist.continuous);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("url", audioItem.url);
                    item.put("title", audioItem.title);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("description", audioItem.description);
                    // Every item needs a source, because name() on a null one throws
                    // NullPointerException.
                    item.put("source", audioItem.source.name());
                    items.put(item);
                }
                json.put("items", items);
                text = json.toString();
            }
            catch (JSONException ex) {
                throw new IOException("Cannot write playlist file " + name, ex);
            }
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(UTF_8));
            }
            finally {
                out.close();
            }
            // savedTime changes only after the write and the close have both succeeded.
            savedTime = time;
        }

        private static String read(Context context, String name) throws IOException {
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The text is decoded only after all bytes are read, so a multi-byte character
                // split across two 8192-byte reads stays intact.
                return new String(bytes.toByteArray(), UTF_8);
            }
            finally {
                in.close();
            }
        }

        /**
         * The string under key, or null when it is missing or JSON null.
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static List<Integer> readIntegers(JSONArray array) throws JSONException {
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getInt(i));
            }
            return list;
        }
    }

    /**
     * Builds a playlist's tracks from the resource arrays, for the playlist manager. It can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            NOT_STARTED,
            IN_PROGRESS,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.NOT_STARTED;
        public boolean autoPlay;
        public boolean shuffle;
        public boolean repeat;
        public boolean continuous;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * This is synchronized with the start check in expand(), so a cancel cannot fall between
         * that check and the write of IN_PROGRESS and be overwritten.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * A builder with this expander's id, name and flags and one track per index of the four
         * parallel arrays. A cancel stops it between tracks, with the tracks built so far.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == ExpandState.NOT_STARTED) {
                    state = ExpandState.IN_PROGRESS;
                }
            }
            Builder builder = new Builder();
            builder.id = id;
            builder.name = name;
            // The flags are copied when expand() is called. Origin, modes and loadMode stay unset
            // on the builder.
            builder.autoPlay = autoPlay;
            builder.shuffle = shuffle;
            builder.repeat = repeat;
            builder.continuous = continuous;
            for (int i = 0; i < files.length; i++) {
                // The check runs before each track, so a cancel keeps the tracks already added,
                // and the builder is still returned.
                if (isCancelled()) {
                    break;
                }
                builder.tracks.add(createTrack(files, titles, descriptions, types, i));
            }
            return builder;
        }
    }
}
