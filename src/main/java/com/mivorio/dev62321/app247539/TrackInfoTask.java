package com.mivorio.dev62321.app247539;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info while the "getting track info" dialog shows. The
 * screens hold the running task and cancel it with the dialog or the screen; a cancelled task
 * reports nothing. Results arrive on the UI thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /** Reads the tags of the retriever's data source, "" for each one it lacks. */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        // A new instance on each call, so results from different tasks share nothing.
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        // extractMetadata gives null for a missing tag. Mapping it to "" spares callers null
        // checks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * release() declares IOException. It is logged here rather than thrown, so callers can call
     * this from a finally block.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
