/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio26909$19 implements Runnable {
	final Audio26909 this$0;

	Audio26909$19(Audio26909 audio26909) {
		this$0 = audio26909;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
