/*
 * Gives the player screen its own track-info callbacks: each factory wraps this activity and the
 * chosen AudioItem in a static nested class. Loaded tags and the tag-less fallback both write the
 * six track fields, call updateTrackInfoView to pass them to showTrackInfoText, set
 * trackInfoRequested and show the info dialog. The failure path only drops the loading dialog and
 * shows a toast. Load errors reach trackLoadError only for two codes.
 */
package com.quadarex.lagucakmad;

import android.widget.Toast;

/**
 * The player screen under another name; it asks for track info through its own callbacks.
 */
public class Audioplayer_1582257840_97ee5f56ed extends AudioplayerActivity {
    /**
     * Text for the info dialog; only TrackTagsListener and TrackInfoFallback set these, and
     * updateTrackInfoView reads them after either one has set all six.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackPath;

    /**
     * Binds the item to a callback that forwards loaded info, with this activity, to the static
     * onTrackInfoLoaded.
     */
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
        // Passes the fields as title, artist, album, year, genre, path; after either writer runs,
        // genre is the empty string.
        showTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackPath);
    }

    static final class TrackInfoCallback implements TrackCallbacks.LoadCallback {
        final Audioplayer_1582257840_97ee5f56ed activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1582257840_97ee5f56ed activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo info) {
            // The nested class is static, so the activity and item captured in the constructor are
            // what the handler gets.
            Audioplayer_1582257840_97ee5f56ed.onTrackInfoLoaded(activity, item, info);
        }

        @Override
        public final void onLoadError(String error, int code) {
            // Only the offline and no-source codes store their message; any other code leaves
            // trackLoadError unchanged.
            if (code == TrackCallbacks.ERROR_OFFLINE || code == TrackCallbacks.ERROR_NO_SOURCE) {
                activity.trackLoadError = error;
            }
        }
    }

    static final class TrackTagsListener implements TrackDialogListener {
        final Audioplayer_1582257840_97ee5f56ed activity;
        final AudioItem item;

        TrackTagsListener(Audioplayer_1582257840_97ee5f56ed activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackMetadata metadata) {
            // The loading dialog is removed first and the info dialog shown last, once
            // updateTrackInfoView has the fields in place.
            activity.removeDialog(DIALOG_LOADING);
            activity.onCurrentTrackChanged();
            activity.trackTitle = item.title;
            // With null metadata, artist, album and year become empty strings, so the dialog gets
            // text rather than null for them; the title always comes from the item.
            if (metadata != null) {
                activity.trackArtist = metadata.artist;
                activity.trackAlbum = metadata.album;
                activity.trackYear = metadata.year;
            }
            else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The genre is always cleared; this screen shows none.
            activity.trackGenre = "";
            activity.trackPath = item.path;
            activity.updateTrackInfoView();
            // The flag is set before the menu and dialog are shown, as in the fallback.
            activity.trackInfoRequested = true;
            activity.showOptionsMenu();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1582257840_97ee5f56ed activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1582257840_97ee5f56ed activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback with no tags: it fills the same fields as TrackTagsListener but leaves
            // artist, album and year empty.
            activity.removeDialog(DIALOG_LOADING);
            activity.onCurrentTrackChanged();
            // showOptionsMenu runs before the fields are set here, whereas TrackTagsListener runs
            // it after updateTrackInfoView.
            activity.showOptionsMenu();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackGenre = "";
            activity.trackPath = item.path;
            activity.updateTrackInfoView();
            activity.trackInfoRequested = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when no info can be had: it removes the loading dialog and shows a long toast, leaving
     * the track fields and info dialog untouched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1582257840_97ee5f56ed activity;

        TrackInfoFailure(Audioplayer_1582257840_97ee5f56ed activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_LOADING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
