package com.mivorio.dev62321.app247539;

/**
 * Where a playlist service stands with its playlist; stored and broadcast by name.
 */
public enum PlaylistStatus
{
    /**
     * Renaming or reordering-by-name any constant breaks stored and broadcast values, which go by
     * name.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
