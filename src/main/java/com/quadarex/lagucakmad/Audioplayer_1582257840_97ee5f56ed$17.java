package com.quadarex.lagucakmad;

final class Audioplayer_1582257840_97ee5f56ed$17 implements TrackDialogListener {
  final Audioplayer_1582257840_97ee5f56ed this$0;
  final AudioItem val$a;

  Audioplayer_1582257840_97ee5f56ed$17(Audioplayer_1582257840_97ee5f56ed audio_player, AudioItem audio_item) {
      this$0 = audio_player;
      val$a = audio_item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata track_tags) {
      // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
      this$0.removeDialog(3);
      this$0.onCurrentTrackChanged();
      this$0.trackTitle = val$a.title;
      if (track_tags != null) {
          this$0.trackArtist = track_tags.artist;
          this$0.trackAlbum = track_tags.album;
          this$0.trackYear = track_tags.year;
      }
      else {
          // Empty strings instead of null when no tags were read.
          this$0.trackArtist = "";
          this$0.trackAlbum = "";
          this$0.trackYear = "";
      }
      // The genre is always cleared because TrackTags supplies none here.
      this$0.trackGenre = "";
      this$0.trackPath = val$a.path;
      this$0.updateTrackInfoView();
      // Set before dialog 2 is shown.
      this$0.trackInfoRequested = true;
      this$0.showOptionsMenu();
      this$0.showDialog(2);
  }
}
