package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener: the callbacks of an ad's life, empty by default.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
