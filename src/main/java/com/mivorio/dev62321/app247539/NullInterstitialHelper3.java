/*
 * Interstitial helper that does nothing. It is disabled and never ready, initialize and show
 * always return false, getType gives AdType.NONE, and release has no effect.
 */
package com.mivorio.dev62321.app247539;

import android.app.Activity;

public final class NullInterstitialHelper3 extends InterstitialHelperBase
{
	@Override
	protected boolean isEnabled()
	{
		return false;
	}

	@Override
	protected boolean initialize(Activity activity)
	{
		return false;
	}

	@Override
	protected int getType()
	{
		return AdType.NONE;
	}

	@Override
	protected boolean show(Activity activity)
	{
		return false;
	}

	@Override
	protected boolean isReady()
	{
		return false;
	}

	@Override
	protected void release()
	{
	}
}
