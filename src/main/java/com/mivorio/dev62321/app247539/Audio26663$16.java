/*
 * Callback for a metadata lookup on one item: a result is handed to Audio26663.showTrackInfo with
 * that item, and an error message is kept in lastHtml only for codes -3 and -1.
 */
package com.mivorio.dev62321.app247539;

final class Audio26663$16
    implements MetadataTask.Callback
{

    final Audio26663 this$0;
    final AudioItem val$item;

    Audio26663$16(Audio26663 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 metadata)
    {
        Audio26663.showTrackInfo(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }
}
