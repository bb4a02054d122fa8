package com.quadarex.lagucakmad;

/**
 * Receives track-info results for one item on behalf of the activity.
 */
final class AudioplayerActivity$16 implements TrackCallbacks.LoadCallback{
    final AudioplayerActivity val$audioplayerWithDrawer2;
    final AudioItem val$item2;

    AudioplayerActivity$16(final AudioplayerActivity audioplayerWithDrawer,
            final AudioItem item) {
        val$audioplayerWithDrawer2=audioplayerWithDrawer;
        val$item2=item;
    }
    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        AudioplayerActivity.onTrackInfoLoaded(val$audioplayerWithDrawer2, val$item2, info);
    }
    @Override
    public final void onLoadError(final String message, final int code) {
        // Only these error codes keep their message
        if(code == -3|| code == -1) {val$audioplayerWithDrawer2.trackLoadError= message;
        }
    }
}
