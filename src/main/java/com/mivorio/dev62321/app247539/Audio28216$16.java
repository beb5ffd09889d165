/*
 * Receives the outcome of a metadata lookup for one captured AudioItem: a result goes to
 * Audio28216.showTrackInfo with that item, and an error with code -3 or -1 stores its message in
 * lastBadHtml while other codes are ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio28216$16
    implements MetadataTask.Callback
{
    final Audio28216 this$0;
    final AudioItem val$item;

    Audio28216$16(Audio28216 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        Audio28216.showTrackInfo(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
