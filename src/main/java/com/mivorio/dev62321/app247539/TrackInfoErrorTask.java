/*
 * Removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio26694 owner;

    TrackInfoErrorTask(Audio26694 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
