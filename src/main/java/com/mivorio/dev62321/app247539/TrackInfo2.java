package com.mivorio.dev62321.app247539;

/**
 * A live stream's status, as the SHOUTcast status page of its server gives it.
 */
final class TrackInfo2
{
    /**
     * A shared sentinel compared by reference. A new all-zero instance does not count as empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero while the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * The order follows the comma-separated status page fields. E.g. "3,1,9,100,2,128,Local live -
     * Song" gives 3 current, status 1, peak 9, max 100, unique 2 and 128 kbit/s.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
        int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now playing, "" when none is given. */
    String getSongTitle()
    {
        return songTitle;
    }

    /** The one "no status" value; callers tell it apart by reference. */
    static TrackInfo2 empty()
    {
        return EMPTY;
    }
}
