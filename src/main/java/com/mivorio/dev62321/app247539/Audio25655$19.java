package com.mivorio.dev62321.app247539;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast on the Audio25655
 * context.
 */
final class Audio25655$19 implements Runnable {
    final Audio25655 audio;

    Audio25655$19(final Audio25655 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
