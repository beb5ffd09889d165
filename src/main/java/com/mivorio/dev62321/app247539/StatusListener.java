package com.mivorio.dev62321.app247539;

/**
 * Told of each state change of a cache item; fileName is the item's key.
 */
public interface StatusListener {
    /**
     * fileName is the cache key, so one listener may hear about many items.
     */
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
