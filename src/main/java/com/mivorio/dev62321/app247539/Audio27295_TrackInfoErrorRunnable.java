/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio27295_TrackInfoErrorRunnable implements Runnable {
    final Audio27295 activity;

    Audio27295_TrackInfoErrorRunnable(Audio27295 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
