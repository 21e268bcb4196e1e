/*
 * One static factory for a plain-text ACTION_SEND chooser.
 */
package com.ElriBex.TWICE;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * @param context the hosting {@code Context}
     * @return a chooser, titled with the Share string, for sending the app's name and where to get it
     */
    public static Intent createShareIntent(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // share_text is a format string with two arguments: the app name, then the package name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text,
                context.getString(R.string.app_name), context.getPackageName()));
        // Wrapping the intent in a chooser shows the picker every time instead of a remembered
        // default app.
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
