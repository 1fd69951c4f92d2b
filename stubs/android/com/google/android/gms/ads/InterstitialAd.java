// Stand-in for the Google Mobile Ads interstitial (play-services-ads is not served): a plain ad
// with no network. loadAd reports onAdLoaded on the main looper; show() shows nothing, uses the
// loaded ad up and reports onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener listener = new AdListener() { };
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * The id is ignored; the real loadAd throws when none was set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		main.post(new Runnable() {
			public void run() {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		listener.onAdClosed();
	}
}
