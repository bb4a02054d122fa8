package com.quadarex.lagucakmad;

import android.widget.Toast;

/**
 * Handles failure to read track info by closing dialog 3 and telling the user.
 */
final class AudioplayerActivity$19 implements Runnable{
    final AudioplayerActivity val$audioplayerWithDrawer2;

    AudioplayerActivity$19(
            final AudioplayerActivity audioplayerWithDrawer) {
        val$audioplayerWithDrawer2=audioplayerWithDrawer;
    }
    @Override
    public final void run() {
        val$audioplayerWithDrawer2.removeDialog(3);
        Toast.makeText(val$audioplayerWithDrawer2, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
