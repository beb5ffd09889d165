package com.mivorio.dev62321.app247539;

import java.io.Serializable;

/**
 * One entry of the audio cache index, keyed by the url of the track.
 */
public class CacheItem implements Serializable {

    /**
     * Items are kept in the cache index by serialization. Keep this value while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts in NONE, uncached, with no file and position 0.
     */
    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept. */
    public boolean cached;
    /** Absolute path of the cached file, or "". */
    public String fileName = "";
    /** Saved playback position. */
    public int progress;

    /**
     * A neutral item for keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
