/*
 * Callback bound to one activity and item: a MetadataTask result goes to Audio25665.showTrackInfo,
 * and for error codes -3 and -1 the message text is kept in the activity's lastBadHtml, while
 * other codes are ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio25665$16
    implements MetadataTask.Callback
{

    final Audio25665 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 itemresult)
    {
        Audio25665.showTrackInfo(activity, item, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }

    Audio25665$16(Audio25665 audio25665, AudioItem audioitem)
    {
        activity = audio25665;
        item = audioitem;
    }
}
