package com.quadarex.lagucakmad;

/**
 * Shows the track-info dialog once metadata for the item has arrived.
 */
final class AudioplayerActivity$17 implements TrackDialogListener{
    final AudioplayerActivity val$audioplayerWithDrawer2;
    final AudioItem val$item2;

    AudioplayerActivity$17(final AudioplayerActivity audioplayerWithDrawer,
            final AudioItem item) {
        val$audioplayerWithDrawer2=audioplayerWithDrawer;
        val$item2=item;
    }
    @Override
    public final void onTrackInfoLoaded(final TrackMetadata metadata) {
        // Dialog 3 is closed before dialog 2 opens so both are never shown together.
        val$audioplayerWithDrawer2.removeDialog(3);
        val$audioplayerWithDrawer2.onCurrentTrackChanged();
        val$audioplayerWithDrawer2.trackInfoTitle= val$item2.title;
        // Without metadata, artist, album and year are cleared so values from an earlier track are
        // not shown for this one.
        if(metadata!= null) {
            val$audioplayerWithDrawer2.trackInfoArtist= metadata.artist;
            val$audioplayerWithDrawer2.trackInfoAlbum= metadata.album;
            val$audioplayerWithDrawer2.trackInfoYear= metadata.year;
        }else {
            val$audioplayerWithDrawer2.trackInfoArtist= "";
            val$audioplayerWithDrawer2.trackInfoAlbum= "";
            val$audioplayerWithDrawer2.trackInfoYear= "";
        }
        val$audioplayerWithDrawer2.trackInfoComment= "";
        val$audioplayerWithDrawer2.trackInfoPath= val$item2.path;
        val$audioplayerWithDrawer2.updateTrackInfoView();
        // Set after the fields are filled so code checking trackInfoRequested sees complete data.
        val$audioplayerWithDrawer2.trackInfoRequested= true;
        val$audioplayerWithDrawer2.showOptionsMenu();
        val$audioplayerWithDrawer2.showDialog(2);
    }
}
