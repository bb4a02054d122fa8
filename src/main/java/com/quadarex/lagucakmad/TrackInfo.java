package com.quadarex.lagucakmad;

/**
 * What the first step finds of a track: where its audio is, its downloaded file or its URL.
 */
final class TrackInfo {
    /**
     * The downloaded file's path, else the track's URL.
     */
    final String source;

    TrackInfo(String source) {
        this.source = source;
    }
}
