/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25661$19
        implements Runnable {
    final /* synthetic */ Audio25661 owner;

    Audio25661$19(Audio25661 runtime) {
        this.owner = runtime;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
