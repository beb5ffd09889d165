/*
 * Runnable that closes dialog 3 on outer and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio27282$19 implements Runnable {
	final Audio27282 outer;

	Audio27282$19(Audio27282 audio) {
		outer = audio;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
