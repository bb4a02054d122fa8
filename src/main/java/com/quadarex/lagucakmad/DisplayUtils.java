package com.quadarex.lagucakmad;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The grid's column settings.
 */
final class DisplayUtils {
    /** Key of the setting that lets the grid's column count follow its width. */
    static final String PREF_FIT_COLUMNS = "fit_columns";

    private DisplayUtils() {
    }

    static boolean shouldFitColumns(Context context) {
        // An absent setting reads as false, so the column count is fixed until the user turns this
        // on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIT_COLUMNS, false);
    }

    /** The width, in pixels, that the grid's column count was chosen for. */
    static int getReferenceWidth(Context context) {
        // This is read from resources, so it can differ with the device configuration.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
