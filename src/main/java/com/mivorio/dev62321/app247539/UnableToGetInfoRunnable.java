/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class UnableToGetInfoRunnable
	implements Runnable
{

    UnableToGetInfoRunnable(Audio25672 audio)
    {
        outer = audio;
    }

    public final void run()
    {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio25672 outer;
}
