package com.quadarex.lagucakmad;

/**
 * A track of the playlist: the file or URL it plays from, its title, description and type.
 */
public final class AudioItem {
    /**
     * Also the key the cache keeps this track's item under, and the value play intents carry.
     */
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
