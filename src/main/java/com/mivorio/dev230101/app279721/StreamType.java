package com.mivorio.dev230101.app279721;

/**
 * How audio is played back; read from the preferences by PodcastPreferences.
 */
public enum StreamType {
    /**
     * Preferences store constant names. Renaming one makes stored values fall back to STREAM.
     */
    STREAM
}
