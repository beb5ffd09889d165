package com.google.ads.mediation.admob;

/**
 * Stand-in for AdMob's mediation adapter class, which only names the network that extras are
 * meant for; the ad service is not rebuilt.
 */
public final class AdMobAdapter {
}
