package com.quadarex.lagucakmad;

import android.app.PendingIntent;

/**
 * The calls that a client bound to {@link AudioCacheService} makes.
 */
public interface CacheController {
    /** Told of each change of a cache item's status. */
    interface CacheStatusListener {
        /**
         * fromUri names the item whose status changed, as given to the calls below.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void switchCache(String filename);

    boolean downloadFile(String fromUri);

    /**
     * The three extra arguments describe how the queued download for fromUri should behave.
     */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean continuePlayback, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteFile(String fromUri);
}
