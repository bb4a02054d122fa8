package com.quadarex.lagucakmad;

final class Audioplayer_1582257840_97ee5f56ed$18 implements Runnable {
  final Audioplayer_1582257840_97ee5f56ed this$0;
  final AudioItem val$a;

  Audioplayer_1582257840_97ee5f56ed$18(Audioplayer_1582257840_97ee5f56ed audio_player, AudioItem audio_item) {
      this$0 = audio_player;
      val$a = audio_item;
  }

  @Override
  public final void run() {
      // Fallback with no tags: it fills the same fields as $17 but leaves artist, album and year
      // empty.
      this$0.removeDialog(3);
      this$0.onCurrentTrackChanged();
      // showOptionsMenu runs before the fields are set here, whereas $17 runs it after updateTrackInfoView.
      this$0.showOptionsMenu();
      this$0.trackTitle = val$a.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackGenre = "";
      this$0.trackPath = val$a.path;
      this$0.updateTrackInfoView();
      this$0.trackInfoRequested = true;
      this$0.showDialog(2);
  }
}
