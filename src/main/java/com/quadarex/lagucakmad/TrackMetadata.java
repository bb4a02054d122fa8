package com.quadarex.lagucakmad;

/**
 * The tags of a track; a tag that the file lacks is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Any tag may be null; the year stays the tag's text, not a number.
     */
    TrackMetadata(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
