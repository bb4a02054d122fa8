package com.quadarex.lagucakmad;

final class Audioplayer_1582258342_e61de1ff03$17 implements TrackDialogListener {
    final Audioplayer_1582258342_e61de1ff03 outer;
    final AudioItem item;
    
    Audioplayer_1582258342_e61de1ff03$17(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // Removes the dialog with id 3 before showing dialog 2, so the two are never shown
        // together.
        this.outer.removeDialog(3);
        this.outer.onCurrentTrackChanged();
        this.outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoGenre = metadata.genre;
        } else {
            // Without metadata the fields are cleared, so values from a previous track are not
            // shown.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoComment = "";
        this.outer.trackInfoLocation = this.item.path;
        this.outer.updateTrackInfoView();
        // Set after the view update and before the dialog opens, so the dialog sees the request as
        // done.
        this.outer.trackInfoRequested = true;
        this.outer.showOptionsMenu();
        this.outer.showDialog(2);
    }
}
