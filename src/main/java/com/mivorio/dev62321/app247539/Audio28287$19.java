/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio28287$19 implements Runnable {
    final Audio28287 this$0;

    Audio28287$19(Audio28287 audio28287) {
        super();
        this$0 = audio28287;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
