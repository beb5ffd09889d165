/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio31341$19 implements Runnable {
    final Audio31341 audio;

    Audio31341$19(Audio31341 paramAudio31341) {
        this.audio = paramAudio31341;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
