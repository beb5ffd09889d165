/*
 * Loads and shows an AdMob interstitial, pausing the app's audio service while the ad is on screen
 * and resuming it when the ad closes. initialize creates the ad, attaches a listener and starts a
 * load; isReady turns true once loading finishes, and show then displays the ad. The listener
 * drops the ad when loading fails or the ad closes, so initialize must run again before another ad
 * can be shown. Audio state lives in fields from InterstitialHelperBase: show sets it and
 * onAdClosed reads it back.
 */
package com.mivorio.dev62321.app247539;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
	/**
	 * AdMob Interstitial.
	 */
	InterstitialAd interstitialAd;
	/**
	 * AdMob interstitial ad unit ID.
	 */
	private String adUnitId;

	public AdMobInterstitialHelper(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	/**
	 * Adds the given test devices to the builder.
	 */
	private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices)
	{
		// A null builder is passed back unchanged and an empty list adds nothing; devices must be
		// non-null because isEmpty is called on it first.
		if ((builder != null) && (!devices.isEmpty())) {
			for (int i = 0; i < devices.size(); i++) {
				builder.addTestDevice(devices.get(i));
			}
		}

		return builder;
	}

	/**
	 * Builds a fresh request on each call from fixed test device IDs, an optional comma-separated
	 * list, and a non-personalized flag when AdManager disallows personalized ads.
	 */
	private static AdRequest buildAdRequest()
	{
		// Building an ad request
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

		// Add test devices
		builder = addTestDevices(builder, Arrays.asList(
				"C39203941AC786B976B85F06ACEB89BE"
				, "5444FE11789FF7333B9F56DB9EC0C446"
				, "390628E1FDFD79E35567637E2603A8EB"
				, "EED192D773A9B7436C3A9A743587FA4D"
				, "622AA3C27ADCC76B9ABFE62D22F8D4EF"
				, "2286CDC2A13EC017EDC99FCD411F0C92"
				, "40B1500D2CDD19C0520EF1919AB29C70"
				, "E43A84FAA5F4D1437B4F711DB66BCD5E"
				, "C59B8D0CED3705D8942A7832FB2A3C28"
		));

		String libraryTestDevValue = "";
		List<String> libraryTestDevices = new ArrayList<String>();
		if (!libraryTestDevValue.isEmpty()) {
			// The regex splits on commas and swallows whitespace around them, so "a , b" yields a
			// and b.
			builder = addTestDevices(builder, libraryTestDevValue.isEmpty() ? libraryTestDevices : Arrays.asList(libraryTestDevValue.split("\\s*,\\s*")));
		}

		// check if personalized ads is allowed
		if (!AdManager.isPersonalizedAdsAllowed()) {
			// Putting npa=1 in the AdMob adapter extras asks for non-personalized ads only.
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");
			builder.addNetworkExtrasBundle( AdMobAdapter.class, bundle );
		}

		return builder.build();
	}

	@Override
	protected boolean isEnabled()
	{
		return true;
	}

	@Override
	protected boolean initialize(Activity activity)
	{
		boolean ret = false;

		if (activity != null) {
			new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
			// The ad is built on the application context, so it does not hold on to the activity.
			interstitialAd = new InterstitialAd(activity.getApplicationContext());
			interstitialAd.setAdUnitId(adUnitId);

			if (interstitialAd != null) {
				ret = true;

				if (!interstitialAd.isLoaded()) {
					AdRequest adRequest = buildAdRequest();

					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode)
						{
							final boolean onPool = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);

							// Dropping the ad keeps isReady false, so show will not try an ad that
							// never loaded; onLoadFailed hands control back to the base class.
							interstitialAd = null;
							onLoadFailed();
						}

						@Override
						public void onAdOpened()
						{
							final boolean onPool = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
						}

						@Override
						public void onAdLoaded()
						{
							final boolean onPool = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
						}

						@Override
						public void onAdClosed()
						{
							interstitialAd = null;

							// If an audio service is doing something - i.e. it isn't stopped - then resume it
							Context context = playingContext;
							// Audio is resumed only if show recorded the activity and found the
							// service. When there is no service, show has already called
							// onShowFinished, so this keeps each onShowStarted paired with one
							// finish.
							if (context != null && audioServiceExists) {
								AdMobInterstitialHelper.onShowFinished();

								// Ask audio service to resume playing - if it really is paused
								if (audioItem != null) {
									// PLAY_IF_PAUSED resumes the saved audioItem, which is then
									// cleared so a later close does not replay it.
									Intent playAudioIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
									playAudioIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUDIO_ITEM", audioItem);
									context.startService(playAudioIntent);

									audioItem = null;

								} else {
									// With no saved item, only the paused flag is cleared.
									audioPaused = false;
								}
							}

							// Cleared in every case so the closed activity is not kept.
							playingContext = null;

							onClosed();
						}
					});
					interstitialAd.loadAd(adRequest);
				}
			}
		}

		return ret;
	}

	@Override
	protected int getType()
	{
		return AdType.ADMOB;
	}

	@Override
	protected boolean show(Activity activity)
	{
		new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

		boolean ret = false;

		// Only a loaded ad is shown; otherwise the method returns false and leaves the audio state
		// alone.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			ret = true;

			previousState = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
			playingContext = activity;
			AdMobInterstitialHelper.onShowStarted();

			// Ask audio service to pause if it is currently playing (it might not be running at all)
			audioPaused = true;

			Intent pauseIfPlayingIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
			// startService returns null when no matching service is found, and that result decides
			// whether onAdClosed should resume audio.
			audioServiceExists = activity.startService(pauseIfPlayingIntent) != null;

			new StringBuilder("Audio service exists: ").append(audioServiceExists);

			// Without the service, the pause bookkeeping is undone at once, so onAdClosed skips
			// the resume step.
			if (!audioServiceExists) {
				Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
				playingContext = null;
				audioPaused = false;
				AdMobInterstitialHelper.onShowFinished();
			}

			interstitialAd.show();
		}

		return ret;
	}

	@Override
	protected boolean isReady()
	{
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	@Override
	protected void release()
	{
		// Forgetting the ad leaves isReady false until initialize loads a new one.
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}

	@Override
	protected void reset()
	{
		// Has the same effect as release.
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}
}
