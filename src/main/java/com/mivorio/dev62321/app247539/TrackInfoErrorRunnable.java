/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final Audio25660 activity;

    TrackInfoErrorRunnable(Audio25660 a) 
    {
        activity = a;
    }

    @Override 
    public final void run() 
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
