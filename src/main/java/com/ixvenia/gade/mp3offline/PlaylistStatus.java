/*
 * Values run from UNKNOWN through loading, expanding and saving, each with an in-progress state
 * and its outcomes.
 */
package com.ixvenia.gade.mp3offline;

/**
 * The persisted status of a playlist manager: stored by `name()` and sent as its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
