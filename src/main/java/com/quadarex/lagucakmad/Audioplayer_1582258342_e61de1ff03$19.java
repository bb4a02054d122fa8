package com.quadarex.lagucakmad;

import android.widget.Toast;

final class Audioplayer_1582258342_e61de1ff03$19 implements Runnable {
    final Audioplayer_1582258342_e61de1ff03 outer;
    
    Audioplayer_1582258342_e61de1ff03$19(Audioplayer_1582258342_e61de1ff03 activity) {
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
