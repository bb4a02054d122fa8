package com.quadarex.lagucakmad;

import android.widget.Toast;

final class Audioplayer_1582257840_97ee5f56ed$19 implements Runnable {
  final Audioplayer_1582257840_97ee5f56ed this$0;

  Audioplayer_1582257840_97ee5f56ed$19(Audioplayer_1582257840_97ee5f56ed audio_player) {
      this$0 = audio_player;
  }

  @Override
  public final void run() {
      // Closes dialog 3 and shows a long toast instead of dialog 2; the track fields are left as
      // they were.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
