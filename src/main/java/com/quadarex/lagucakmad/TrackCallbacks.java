package com.quadarex.lagucakmad;

/**
 * Callbacks of the first step of asking for a track's info.
 */
final class TrackCallbacks {
    /** The track has nothing to play from. */
    static final int ERROR_NO_SOURCE = -1;
    /** The track is not downloaded and there is no network to reach its URL. */
    static final int ERROR_OFFLINE = -3;

    /**
     * Never instantiated: this class only groups the error codes and the callback.
     */
    private TrackCallbacks() {
    }

    /** Told of the track's info, or why it can't be had. */
    interface LoadCallback {
        void onInfoLoaded(TrackInfo info);

        /**
         * The codes here are negative: -1 when there is no source, -3 when offline.
         */
        void onLoadError(String message, int code);
    }
}
