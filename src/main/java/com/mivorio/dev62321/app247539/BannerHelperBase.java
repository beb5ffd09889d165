package com.mivorio.dev62321.app247539;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner provider. {@link AdManager} asks each enabled one in turn to fill a screen's ad
 * container.
 */
public abstract class BannerHelperBase
{
    /**
     * Only providers that return true here are asked in turn to fill a screen's ad container.
     * AdManager passes over the rest.
     */
    protected abstract boolean isEnabled();

    /**
     * @return the provider, an {@link InterstitialHelperBase.AdType} value (0, NONE, for none)
     */
    protected abstract int getType();

    /**
     * Puts a loaded banner view into the activity.
     */
    protected abstract boolean attachView(Activity activity, View adView);

    /**
     * @param position the provider's place in the order they are asked in
     * @return true if a banner now fills the container
     */
    public abstract boolean showInContainer(Activity activity, ViewGroup container, int position);
}
