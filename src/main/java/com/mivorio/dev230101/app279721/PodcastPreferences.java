package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings kept in the default shared preferences.
 */
public class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    /**
     * Holds only static reads and is never instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * The StreamType whose name is stored under "stream_type". STREAM when nothing is stored, or
     * when the stored name is not a StreamType constant.
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default tells "nothing stored" apart from any stored string.
        String name = preferences.getString(KEY_STREAM_TYPE, null);
        if (name != null) {
            try {
                // The match is exact and case-sensitive. For example, "stream" is not a constant
                // and falls back to STREAM.
                return StreamType.valueOf(name);
            }
            catch (IllegalArgumentException ex) {
                // An unknown name counts as none.
            }
        }
        return StreamType.STREAM;
    }
}
