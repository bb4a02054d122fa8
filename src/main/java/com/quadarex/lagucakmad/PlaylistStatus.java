package com.quadarex.lagucakmad;

/**
 * The last step of a playlist manager, as it broadcasts and records it.
 */
public enum PlaylistStatus {
    /**
     * Declared first, so its ordinal is zero; reordering the constants changes every ordinal.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
