/*
 * Gives the player screen its own track-info callbacks, each a static nested class holding this
 * activity and the chosen AudioItem. Here the tags supply artist, album and genre, the comment is
 * always cleared, and the item's path becomes the location. The tag-less fallback fills the same
 * fields with empty strings. Both then call updateTrackInfoView, set trackInfoRequested and show
 * the info dialog, while the failure path removes the loading dialog and shows a toast.
 */
package com.quadarex.lagucakmad;

import android.widget.Toast;

/**
 * The player screen under another name; it asks for track info through its own callbacks.
 */
public class Audioplayer_1582258342_e61de1ff03 extends AudioplayerActivity {
    /**
     * Only these two fields are declared here; the nested classes also write the title, artist,
     * album and comment fields that updateTrackInfoView reads.
     */
    String trackInfoGenre;
    String trackInfoLocation;

    @Override
    TrackCallbacks.LoadCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    TrackDialogListener newTrackTagsListener(AudioItem item) {
        return new TrackTagsListener(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    void updateTrackInfoView() {
        // Argument order is title, artist, album, genre, comment, location; the comment is the
        // empty string after either writer runs.
        showTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }

    static final class TrackInfoCallback implements TrackCallbacks.LoadCallback {
        final Audioplayer_1582258342_e61de1ff03 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onInfoLoaded(TrackInfo trackInfo) {
            // Hands the loaded info, with the activity and item captured at construction, to the
            // static onTrackInfoLoaded.
            Audioplayer_1582258342_e61de1ff03.onTrackInfoLoaded(this.outer, this.item, trackInfo);
        }

        @Override
        public final void onLoadError(String errorMessage, int code) {
            // Keeps the message only for the offline and no-source codes; other codes are ignored
            // here.
            if ((code == TrackCallbacks.ERROR_OFFLINE) || (code == TrackCallbacks.ERROR_NO_SOURCE)) {
                this.outer.trackLoadError = errorMessage;
            }
        }
    }

    static final class TrackTagsListener implements TrackDialogListener {
        final Audioplayer_1582258342_e61de1ff03 outer;
        final AudioItem item;

        TrackTagsListener(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackMetadata metadata) {
            this.outer.removeDialog(DIALOG_LOADING);
            this.outer.onCurrentTrackChanged();
            this.outer.trackInfoTitle = this.item.title;
            // Null metadata leaves artist, album and genre as empty strings, so showTrackInfoText
            // never gets null for them from this path.
            if (metadata != null) {
                this.outer.trackInfoArtist = metadata.artist;
                this.outer.trackInfoAlbum = metadata.album;
                this.outer.trackInfoGenre = metadata.genre;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoGenre = "";
            }
            this.outer.trackInfoComment = "";
            this.outer.trackInfoLocation = this.item.path;
            this.outer.updateTrackInfoView();
            this.outer.trackInfoRequested = true;
            // The options menu comes after the view update here, but before the fields are set in
            // the fallback.
            this.outer.showOptionsMenu();
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1582258342_e61de1ff03 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same end state as TrackTagsListener with null metadata: every tag field empty, title
            // and location from the item.
            this.outer.removeDialog(DIALOG_LOADING);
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
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1582258342_e61de1ff03 outer;

        TrackInfoFailure(Audioplayer_1582258342_e61de1ff03 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Removes the loading dialog and shows a long toast; the track fields and info dialog
            // stay as they were.
            this.outer.removeDialog(DIALOG_LOADING);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
