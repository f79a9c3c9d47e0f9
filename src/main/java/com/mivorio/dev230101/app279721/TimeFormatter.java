package com.mivorio.dev230101.app279721;

import java.util.Locale;

/**
 * Formats playback positions for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and two-digit seconds, for example 75500 as
     * "1:15". Minutes are not wrapped into hours, and a negative time shows as "0:00".
     */
    public static String format(int millis) {
        // Division truncates, so 59999 gives "0:59".
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
