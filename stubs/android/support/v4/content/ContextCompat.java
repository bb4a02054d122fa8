/*
 * Stand-in for the support library's ContextCompat, whose version the app uses is not served:
 * hands the call on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support version, never falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
