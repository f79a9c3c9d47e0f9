package com.mivorio.dev230101.app279721;

/**
 * The state of the playlist manager's last operation. The manager stores its name in shared
 * preferences, so it must stay a constant name of this enum.
 */
public enum PlaylistStatus {
    /**
     * Only names are stored, so reordering constants is harmless. Renaming or removing one breaks
     * stored values.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    /** Loaded from a file no older than the requested maximum age. */
    FRESH,
    /** The file was found but is older than the requested maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED
}
