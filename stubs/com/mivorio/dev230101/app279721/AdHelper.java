/*
 * STAND-IN for the ad service. The real app loads a banner ad into the screen's ad area through an
 * ad network; this build has no ad network, so this class shows no ad: it leaves the ad area empty
 * and does nothing on refresh.
 */
package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Loads and refreshes the banner in a screen's ad area (stand-in: no ad is ever shown).
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would load a banner into adLayout. The stand-in only clears the area, so it stays empty; a
     * missing area is ignored.
     */
    public static void load(Context context, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.removeAllViews();
    }

    /**
     * Would reload the banners shown. The stand-in has none, so there is nothing to do.
     */
    public static void refresh() {
    }
}
