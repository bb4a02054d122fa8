package com.quadarex.lagucakmad;

final class Audioplayer_1582257840_97ee5f56ed$16 implements TrackCallbacks.LoadCallback {
  final Audioplayer_1582257840_97ee5f56ed this$0;
  final AudioItem val$a;

  Audioplayer_1582257840_97ee5f56ed$16(Audioplayer_1582257840_97ee5f56ed audio_player, AudioItem audio_item) {
      this$0 = audio_player;
      val$a = audio_item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo track_metadata) {
      Audioplayer_1582257840_97ee5f56ed.onTrackInfoLoaded(this$0, val$a, track_metadata);
  }

  @Override
  public final void onLoadError(String error, int load_error_type) {
      // Only error types -3 and -1 are stored; every other type is ignored.
      if (load_error_type == -3 || load_error_type == -1) {
          this$0.trackLoadError = error;
      }
  }
}
