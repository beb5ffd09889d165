package com.mivorio.dev62321.app247539;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One interstitial provider. {@link AdManager} loads it once a screen is up and shows it when the
 * screen is left. While an ad shows, playing audio is paused, and the fields below say how to
 * resume it when the ad closes.
 */
public abstract class InterstitialHelperBase
{
    /**
     * Ad providers, as returned by getType().
     */
    public static final class AdType
    {
        /**
         * BannerHelperBase.getType() uses the same numbers, with 0 meaning no provider.
         */
        public static final int NONE = 0;
        public static final int ADMOB = 1;

        private AdType()
        {
        }
    }

    /**
     * True from the start of a show until the ad has closed.
     */
    private static boolean showing;

    /**
     * The activity the ad was shown over, null when none shows.
     */
    protected Context playingContext;

    /**
     * Whether the audio service was running when the ad was shown.
     */
    protected boolean audioServiceExists;

    /**
     * The track paused for the ad, resumed when it closes.
     */
    protected AudioItem audioItem;

    /**
     * Whether audio was asked to pause for the ad.
     */
    protected boolean audioPaused;

    /**
     * The broadcasts of the activity the ad was shown over.
     */
    protected LocalBroadcastManager previousState;

    protected abstract boolean isEnabled();

    /**
     * Starts loading an ad.
     * @return false if nothing was started
     */
    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    /**
     * @return true if an ad is shown now
     */
    protected abstract boolean show(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();

    /**
     * Drops what the helper holds for a session, so the next initialize starts anew.
     */
    protected void reset()
    {
    }

    /**
     * Called when an ad failed to load.
     */
    protected void onLoadFailed()
    {
    }

    /**
     * Called when a shown ad has closed.
     */
    protected void onClosed()
    {
        // The flag is static and shared by all providers. A subclass overriding onClosed() must
        // call super, or isShowing() stays true.
        showing = false;
    }

    protected static void onShowStarted()
    {
        // This sets the flag for every provider at once. isShowing() reports true until some
        // helper's onClosed() runs.
        showing = true;
    }

    /**
     * Called when the audio paused for the ad is taken care of.
     */
    protected static void onShowFinished()
    {
    }

    /**
     * Package-private, so only classes in this package can read the flag.
     */
    static boolean isShowing()
    {
        return showing;
    }
}
