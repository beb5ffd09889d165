package com.mivorio.dev62321.app247539;

/**
 * Settings of the audio download cache.
 */
public class CachePolicy {

    /** Whether downloads may be cached and cached files deleted. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether the cached flag of an item is kept while its file exists. */
    public static boolean isCachingEnabled() {
        // Follows isAllowed(), so both return true here.
        return isAllowed();
    }

    /** Whether queued items are downloaded again without asking. */
    public static boolean isAutoDownloadEnabled() {
        // Fixed to false, so queued items are never fetched again without asking.
        return false;
    }
}
