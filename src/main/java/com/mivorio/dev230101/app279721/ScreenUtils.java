package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the current configuration and display metrics.
 */
public class ScreenUtils {
    /**
     * Large and extra-large screen layouts count as large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the rest of screenLayout holds other flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants rise with size, so XLARGE also passes. UNDEFINED (0) counts as not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
