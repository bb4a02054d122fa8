package com.quadarex.lagucakmad;

/**
 * Fallback that opens the track-info dialog with only title and path, clearing every other field.
 */
final class AudioplayerActivity$18 implements Runnable{
    final AudioplayerActivity val$audioplayerWithDrawer2;
    final AudioItem val$item2;

    AudioplayerActivity$18(final AudioplayerActivity audioplayerWithDrawer,
            final AudioItem item) {
        val$audioplayerWithDrawer2=audioplayerWithDrawer;
        val$item2=item;
    }
    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 opens.
        val$audioplayerWithDrawer2.removeDialog(3);
        val$audioplayerWithDrawer2.onCurrentTrackChanged();
        val$audioplayerWithDrawer2.showOptionsMenu();
        val$audioplayerWithDrawer2.trackInfoTitle= val$item2.title;
        val$audioplayerWithDrawer2.trackInfoArtist= "";
        val$audioplayerWithDrawer2.trackInfoAlbum= "";
        val$audioplayerWithDrawer2.trackInfoYear= "";
        val$audioplayerWithDrawer2.trackInfoComment= "";
        val$audioplayerWithDrawer2.trackInfoPath= val$item2.path;
        val$audioplayerWithDrawer2.updateTrackInfoView();
        // Marked shown only after every field is set, right before the dialog opens.
        val$audioplayerWithDrawer2.trackInfoRequested= true;
        val$audioplayerWithDrawer2.showDialog(2);
    }
}
