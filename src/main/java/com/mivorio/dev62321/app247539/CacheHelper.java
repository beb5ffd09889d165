package com.mivorio.dev62321.app247539;

/**
 * Marks a holder of the audio cache's items, such as AudioCacheService.
 */
public interface CacheHelper {
}
