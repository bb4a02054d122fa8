package com.quadarex.lagucakmad;

/**
 * Told of a track's tags, read in the second step of asking for its info.
 */
interface TrackDialogListener {
    /**
     * Tags the file lacks arrive as null fields of metadata.
     */
    void onTrackInfoLoaded(TrackMetadata metadata);
}
