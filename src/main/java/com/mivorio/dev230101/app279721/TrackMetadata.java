package com.mivorio.dev230101.app279721;

/**
 * What is known about a track beyond its playlist entry. The listener counts, status and bitrate
 * come from a Shoutcast server and stay 0 for files and assets. Instances are immutable, so the
 * shared empty one can be handed out and compared by identity.
 */
public class TrackMetadata {
    /**
     * Its description is "", so the shared instance keeps getDescription's non-null promise.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public final int currentListeners;
    /** 1 when the server reports the stream as up, 0 otherwise. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    /**
     * The server fields are given in the order of a Shoutcast 7.html line.
     */
    public TrackMetadata(int currentListeners,
                         int serverStatus,
                         int peakListeners,
                         int maxListeners,
                         int uniqueListeners,
                         int bitrate,
                         String description) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Stored as given. getDescription is non-null only as long as callers pass a non-null
        // description.
        this.description = description;
    }

    public TrackMetadata(String description) {
        // Every server figure is 0, as for files and assets.
        this(0, 0, 0, 0, 0, 0, description);
    }

    /**
     * The shared placeholder for "nothing known"; callers test for it with ==.
     */
    public static TrackMetadata empty() {
        // An instance built with new TrackMetadata("") looks the same but is not == to this one.
        return EMPTY;
    }

    /**
     * Never null; "" when there is no description.
     */
    public String getDescription() {
        return description;
    }
}
