package com.quadarex.lagucakmad;

/**
 * One audio file of the cache: the URL it comes from, the local path it is downloaded to, its
 * size, whether it is downloaded, and its download status.
 */
public final class CacheItem {
    /** Where an item stands in its download. */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED
    }

    public final String fromUri;
    /**
     * The path starts empty rather than null, and the status starts at READY, until a download
     * sets them.
     */
    public String path = "";
    public int size;
    public boolean loaded;
    public CacheStatus status = CacheStatus.READY;

    CacheItem(String fromUri) {
        // fromUri is fixed for the life of the item, so it can serve as the item's key.
        this.fromUri = fromUri;
    }

    /** An item of no URL, for callers that have no cache to ask. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
