/*
 * Forwards a metadata lookup for one AudioItem to the Audio25660 activity, which handles the
 * result. On error, only statuses -3 and -1 store the response text in the activity's lastBadHtml,
 * and other errors are dropped.
 */
package com.mivorio.dev62321.app247539;

final class MetadataCallback implements MetadataTask.Callback 
{
    final Audio25660 activity;
    final AudioItem item;
    
    MetadataCallback(Audio25660 audio25660, AudioItem item) 
    {
        activity = audio25660;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackMetadata) 
    {
        activity.handleTrackMetadata(item, trackMetadata);
    }
    
    @Override
    public final void onError(String response, int status) 
    {
        if ((status == -3) || (status == -1)) 
        {
            activity.lastBadHtml = response;
        }
    }

}
