/*
 * Removes dialog 3 and shows a long toast (duration 1) with the unable_to_get_track_info string.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio28055$19 implements Runnable {
    Audio28055$19(Audio28055 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio28055 outer;
}
