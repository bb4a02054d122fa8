package com.quadarex.lagucakmad;

/**
 * The player screen under another name; it asks for track info through its own callbacks.
 */
public class Audioplayer_1582258342_e61de1ff03 extends AudioplayerActivity {
    String trackInfoGenre;
    String trackInfoLocation;

    @Override
    TrackCallbacks.LoadCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1582258342_e61de1ff03$16(this, item);
    }

    @Override
    TrackDialogListener newTrackTagsListener(AudioItem item) {
        return new Audioplayer_1582258342_e61de1ff03$17(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1582258342_e61de1ff03$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1582258342_e61de1ff03$19(this);
    }

    @Override
    void updateTrackInfoView() {
        showTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }
}
