/*
 * The constants are grouped by phase (loading, then saving, then expanding), each with a running
 * state and its outcomes.
 */
package com.ElriBex.TWICE;

/**
 * The playlist manager's status, saved in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
