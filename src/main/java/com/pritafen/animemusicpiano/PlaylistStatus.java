package com.pritafen.animemusicpiano;

/** What a playlist manager last did with its playlist; stored and broadcast by name. */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one breaks values that are already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
