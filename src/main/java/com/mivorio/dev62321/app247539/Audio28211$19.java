/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio28211$19 implements Runnable {
	final Audio28211 outer;

	Audio28211$19(Audio28211 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
