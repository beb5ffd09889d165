package com.mivorio.dev62321.app247539;

/**
 * The tags of a bundled or remote track file; "" where the file has none.
 */
final class TrackInfo
{
    /**
     * readTags sets every field, with "" for a missing tag.
     */
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
