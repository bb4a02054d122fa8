package com.quadarex.lagucakmad;

final class Audioplayer_1582258342_e61de1ff03$18 implements Runnable {
    final Audioplayer_1582258342_e61de1ff03 outer;
    final AudioItem item;
    
    Audioplayer_1582258342_e61de1ff03$18(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Same reset as the metadata callback but without metadata: all fields except title and
        // location are cleared.
        this.outer.removeDialog(3);
        this.outer.onCurrentTrackChanged();
        this.outer.showOptionsMenu();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoLocation = this.item.path;
        this.outer.updateTrackInfoView();
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
