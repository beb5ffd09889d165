/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25665$19
    implements Runnable
{

    final Audio25665 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio25665$19(Audio25665 audio25665)
    {
        activity = audio25665;
    }
}
