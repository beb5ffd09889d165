/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track info could not
 * be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25671$19 implements Runnable {
    final Audio25671 audio;

    Audio25671$19(Audio25671 this$0) {
        this.audio = this$0;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
