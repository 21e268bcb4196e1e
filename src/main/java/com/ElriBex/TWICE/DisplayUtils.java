/*
 * Two static helpers for grid layouts: one returns a width that ignores rotation, the other reads
 * a boolean resource.
 */
package com.ElriBex.TWICE;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts for laying out grids.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @param context the {@code Context} whose display is measured
     * @return the screen's width in pixels as held upright, i.e. the shorter side of the display,
     *         the width that a grid's base column count is meant for
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum is the same in portrait and landscape: a 1080x1920 display gives 1080 either
        // way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @param context the {@code Context} whose configuration is read
     * @return whether grids may add columns when their view is wider than the screen
     */
    public static boolean canAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.can_adjust_columns);
    }
}
