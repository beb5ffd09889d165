/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio26905$19
        implements Runnable
{
    Audio26905$19(Audio26905 audio26905) {
        this.owner = audio26905;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio26905 owner;
}
