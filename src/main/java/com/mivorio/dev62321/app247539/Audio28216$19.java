/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio28216$19
    implements Runnable
{

    final Audio28216 this$0;

    Audio28216$19(Audio28216 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
