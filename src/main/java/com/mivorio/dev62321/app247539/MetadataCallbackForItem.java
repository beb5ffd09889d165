/*
 * Metadata callback bound to one item: a result is handed, with that item, to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev62321.app247539;

final class MetadataCallbackForItem
	implements MetadataTask.Callback
{
    final Audio25676 owner;
    final AudioItem item;
    

    MetadataCallbackForItem(Audio25676 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

// BEGIN Metadata Callback
    @Override
    public final void onResult(TrackInfo2 i)
    {
    	// The item captured at construction pairs the result with the track it was requested for.
    	owner.showTrackInfo(item, i);
    }

    @Override
    public final void onError(String message, int code )
    {
        // only these error codes keep the message
        switch (code) {
        default:
            break;

        case -3:
        case -1:
        	owner.lastBadHtml = message;
            break;
        }
    }
// END Metadata Callback
}
