/*
 * Closes dialog 3 and shows a long toast, with the owner as its context, saying track info could
 * not be obtained.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio27230 owner;

    UnableToGetTrackInfoRunnable(Audio27230 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
