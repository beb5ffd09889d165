/*
 * Banner helper that is never enabled. attachView and showInContainer always return false and
 * getType reports 0, so no banner is ever placed.
 */
package com.mivorio.dev62321.app247539;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper2 extends BannerHelperBase
{
	@Override
	protected boolean isEnabled()
	{
		return false;
	}

	@Override
	protected int getType()
	{
		return 0;
	}
	@Override
	protected boolean attachView(Activity activity, View adView)
	{
		return false;
	}
	@Override
	public boolean showInContainer(Activity activity, ViewGroup container, int position)
	{
		return false;
	}
}
