package com.elvezo.kpopmusiccollection;

/** Status of a playlist manager's load, expand and save jobs, kept in its prefs. */
public enum PlaylistStatus {
    /**
     * Loading has FRESH, STALE and NOT_FOUND results; the other jobs have done, error and
     * cancelled values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
