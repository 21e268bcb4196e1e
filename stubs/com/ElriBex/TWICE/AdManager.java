/*
 * Static-only ad hooks whose calls return at once, never touching the activity or layout.
 */
package com.ElriBex.TWICE;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the content
 * ad slot empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would tell the ad service that a screen was created; does nothing. */
    public static void onActivityCreated() {
    }
}
