/*
 * Runnable that dismisses dialog 3 on the owning Audio26665 and shows a long toast saying track
 * info could not be retrieved.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio26665_TrackInfoErrorRunnable implements Runnable {
    final Audio26665 owner;

    Audio26665_TrackInfoErrorRunnable(Audio26665 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
