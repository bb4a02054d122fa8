package com.quadarex.lagucakmad;

/**
 * The player screen under another name; it asks for track info through its own callbacks.
 */
public class Audioplayer_1582257840_97ee5f56ed extends AudioplayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackPath;

    @Override
    TrackCallbacks.LoadCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1582257840_97ee5f56ed$16(this, item);
    }

    @Override
    TrackDialogListener newTrackTagsListener(AudioItem item) {
        return new Audioplayer_1582257840_97ee5f56ed$17(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1582257840_97ee5f56ed$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1582257840_97ee5f56ed$19(this);
    }

    @Override
    void updateTrackInfoView() {
        showTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackPath);
    }
}
