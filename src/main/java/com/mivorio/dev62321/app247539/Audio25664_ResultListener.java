package com.mivorio.dev62321.app247539;

/**
 * Passes the result of a fetch for an audio item on to Audio25664, and remembers the name that
 * failed for the error codes -3 and -1.
 */
final class Audio25664_ResultListener implements MetadataTask.Callback
	{
	final Audio25664 activity;
	final AudioItem item;

	Audio25664_ResultListener(Audio25664 audio25664, AudioItem audioitem)
	{
		activity = audio25664;
		item = audioitem;
	}

    @Override
    public final void onResult(TrackInfo2 result)
        {
        Audio25664.applyItemResult(activity,item,result);
        }

    @Override
    public final void onError(String filename, int errorCode)
        {
        // Only error codes -3 and -1 record the failed name; all other codes are ignored.
        if (errorCode != -3 && errorCode != -1)
            return;

        // This replaces any earlier failed name, so only the most recent failure is kept.
        activity.lastBadHtml = filename;
        }
	}
