/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast
 * (duration 1 is Toast.LENGTH_LONG).
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25667$19 implements Runnable {
    final Audio25667 owner;

    Audio25667$19(Audio25667 audio25667) {
        super();
        owner = audio25667;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
