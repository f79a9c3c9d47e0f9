package com.mivorio.dev230101.app279721;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (not Serializable), so it can travel in intents and in the
 * saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. The playlist resource arrays name these in lower case.
     */
    public enum Source {
        ASSET,
        FILE,
        REMOTE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    /**
     * The asset file name for ASSET, a file path for FILE, an http(s) URL for REMOTE and STREAM.
     */
    public String url;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other garbles every field after the change.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        source = Source.valueOf(in.readString());
    }

    /**
     * True when the item has a web address worth sharing: a REMOTE or STREAM item with a
     * non-empty url. Asset and file items never do.
     */
    public boolean hasUrl() {
        // An empty url counts as none, for both REMOTE and STREAM.
        return ((source == Source.REMOTE) || (source == Source.STREAM)) && (url != null) && (url.length() > 0);
    }

    /**
     * True for a REMOTE item with a non-empty url, whose file the audio cache may download.
     */
    public boolean isCacheable() {
        return (source == Source.REMOTE) && (url != null) && (url.length() > 0);
    }

    /**
     * True when the audio is an asset of the app.
     */
    public boolean isLocal() {
        return source == Source.ASSET;
    }

    /**
     * The shared placeholder item: no url, no title, source ASSET.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the url and drops its scheme ("http://") and trailing '/', so that two spellings of
     * one address compare equal with equalsIgnoreCase. Null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both items are non-null and equal.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && a.equals(b);
    }

    /**
     * Items are equal when their url, title and source are.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Album, artist, year and description are ignored, so items differing only in them are the
        // same track. hashCode must use the same three fields.
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title) && (source == item.source);
    }

    @Override
    public int hashCode() {
        int hash = (url != null) ? url.hashCode() : 0;
        hash = 31 * hash + ((title != null) ? title.hashCode() : 0);
        hash = 31 * hash + source.hashCode();
        return hash;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        // Written by name, so reordering the Source constants does not change what is read back.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
