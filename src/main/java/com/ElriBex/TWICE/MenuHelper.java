/*
 * Handles only the home (Up) item, by finishing the activity instead of navigating to a parent.
 * Every other item returns false so the caller handles it.
 */
package com.ElriBex.TWICE;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items common to the app's screens.
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    /**
     * @return true if the item was handled here, false if the screen should pass it on
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the screen.
            activity.finish();
            return true;
        }
        return false;
    }
}
