package com.mivorio.dev62321.app247539;

import android.widget.Toast;

/**
 * Tells the user of Audio25664 that the info for a track could not be got.
 */
final class Audio25664_ToastRunnable implements Runnable
	{
	final Audio25664 activity;

	Audio25664_ToastRunnable(Audio25664 audio25664)
	{
		activity = audio25664;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the failure is reported.
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
	}
