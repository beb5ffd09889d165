package com.mivorio.dev62321.app247539;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads: a content banner in each screen's ad container and an interstitial when a
 * screen is left, each from the first of its providers that has one.
 */
public final class AdManager
{
    /**
     * The interstitial ad unit: a placeholder that a release build fills in with the pool's id;
     * the AdMob helper knows the placeholder itself as the pool.
     */
    private static final String INTERSTITIAL_AD_UNIT_ID = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";

    /**
     * Banner providers in the order they are tried. Each one's index goes to showInContainer.
     */
    private static final BannerHelperBase[] bannerHelpers = {
        new NullBannerHelper(), new NullBannerHelper2(), new NullBannerHelper3(), new NullBannerHelper4()
    };

    /**
     * Interstitial providers in priority order. AdMob comes first, so its ad is shown whenever it
     * is ready.
     */
    private static final InterstitialHelperBase[] interstitialHelpers = {
        new AdMobInterstitialHelper(INTERSTITIAL_AD_UNIT_ID), new NullInterstitialHelper(), new NullInterstitialHelper2(),
        new NullInterstitialHelper3(), new NullInterstitialHelper4(), new NullInterstitialHelper5()
    };

    /**
     * All members are static, so nothing creates an instance.
     */
    private AdManager()
    {
    }

    /**
     * No consent to personalised ads is ever asked for, so none is given.
     */
    public static boolean isPersonalizedAdsAllowed()
    {
        return false;
    }

    /**
     * Fills the screen's content ad container (mrec) from the first provider that has a banner.
     */
    public static void loadContentAd(Activity activity, LinearLayout container)
    {
        // A screen with no ad container gets no banner, and no provider is asked.
        if (container == null)
        {
            return;
        }
        for (int i = 0; i < bannerHelpers.length; i++)
        {
            // A disabled provider is never asked. One that returns false lets the next one try.
            if (bannerHelpers[i].isEnabled() && bannerHelpers[i].showInContainer(activity, container, i))
            {
                return;
            }
        }
    }

    /**
     * A screen came back into view: each provider starts a new session.
     */
    public static void refresh()
    {
        for (InterstitialHelperBase helper : interstitialHelpers)
        {
            helper.reset();
        }
    }

    /**
     * Starts loading an interstitial with each provider that has none ready.
     */
    static void loadInterstitial(Activity activity)
    {
        for (InterstitialHelperBase helper : interstitialHelpers)
        {
            // A provider that is already ready is skipped, so its loaded ad is not reloaded.
            if (helper.isEnabled() && !helper.isReady())
            {
                helper.initialize(activity);
            }
        }
    }

    /**
     * Shows the first ready interstitial, unless one shows already.
     * @return true if one is shown
     */
    static boolean showInterstitial(Activity activity)
    {
        // The showing flag is shared by all providers, so at most one interstitial is up at a
        // time.
        if (!InterstitialHelperBase.isShowing())
        {
            for (InterstitialHelperBase helper : interstitialHelpers)
            {
                if (helper.isEnabled() && helper.isReady())
                {
                    // The first ready provider decides the result. If its show fails, later ready
                    // providers are not tried.
                    return helper.show(activity);
                }
            }
        }
        return false;
    }
}
