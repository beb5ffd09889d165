/*
 * Forwards a metadata result for one AudioItem to showTrackInfo. For error codes -1 and -3 it
 * stores the message in lastBadHtml; any other error code is ignored.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoResultListener
	implements MetadataTask.Callback
{

    TrackInfoResultListener(Audio25672 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
    	switch (i) {
			case -1:
			case -3:
    			outer.lastBadHtml = s;
    			return;			
			}
    }

    @Override
    public final void onResult(TrackInfo2 trackqueryresult)
    {
        outer.showTrackInfo(item, trackqueryresult);
    }

    final Audio25672 outer;
    final AudioItem item;
}
