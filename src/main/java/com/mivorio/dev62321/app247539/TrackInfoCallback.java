package com.mivorio.dev62321.app247539;

/**
 * Receives the tags that an {@link AssetInfoTask} or a {@link StreamMetadataTask} read, on the UI
 * thread.
 */
interface TrackInfoCallback
{
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
