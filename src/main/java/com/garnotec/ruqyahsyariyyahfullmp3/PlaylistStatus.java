package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Last outcome of a playlist manager's load, expand or save, stored by name in its preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one changes how stored values read back.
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
