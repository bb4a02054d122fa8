package com.quadarex.lagucakmad;

final class Audioplayer_1582258342_e61de1ff03$16 implements TrackCallbacks.LoadCallback {
    final Audioplayer_1582258342_e61de1ff03 outer;
    final AudioItem item;
    
    Audioplayer_1582258342_e61de1ff03$16(Audioplayer_1582258342_e61de1ff03 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Passes both the activity and the item on, since this callback holds no other state.
        Audioplayer_1582258342_e61de1ff03.onTrackInfoLoaded(this.outer, this.item, trackInfo);
    }
    
    @Override
    public final void onLoadError(String errorMessage, int processorFlags) {
        // Only codes -3 and -1 record the message; any other error code is ignored silently.
        if ((processorFlags == -3) || (processorFlags == -1)) {
            this.outer.trackLoadError = errorMessage;
        }
    }
}
