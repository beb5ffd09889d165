package com.mivorio.dev62321.app247539;

/**
 * Marks a listener of the audio cache.
 */
public interface CacheListener {
}
