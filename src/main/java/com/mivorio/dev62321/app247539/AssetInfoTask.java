/*
 * Reads the tags of one bundled asset with MediaMetadataRetriever and hands the result, or null
 * when the asset can't be read, to the callback given at construction; the retriever and the
 * descriptor are released after every attempt.
 */
package com.mivorio.dev62321.app247539;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller; closes it when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length limit reading to the asset's own slice of the descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a file the retriever can read.
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                file.close();
            }
            catch (IOException e)
            {
                // A failed close is only logged, and any tags already read are still returned.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
