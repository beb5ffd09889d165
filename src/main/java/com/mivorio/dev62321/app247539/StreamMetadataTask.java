package com.mivorio.dev62321.app247539;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) track file from its URL.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Empty header map: the URL is requested with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreachable, or not a file the retriever can read.
            return null;
        }
        finally
        {
            // Released on success and failure alike, so each task frees its retriever.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
