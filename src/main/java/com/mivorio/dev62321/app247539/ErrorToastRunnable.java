/*
 * Removes dialog 3 on the owner and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class ErrorToastRunnable
    implements Runnable
{
    final Audio25676 owner;
    

    ErrorToastRunnable(Audio25676 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
