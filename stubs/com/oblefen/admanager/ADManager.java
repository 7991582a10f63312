/*
 * Stand-in for the maker's ad service ADManager, which cannot be had: an ad service is not rebuilt.
 * The banner it shows is a Google Mobile Ads AdView stand-in, which loads no ad.
 */
package com.oblefen.admanager;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class ADManager {
	private static ADManager sInstance = null;

	public static ADManager getInstance() {
		if (sInstance == null) {
			sInstance = new ADManager();
		}
		return sInstance;
	}

	public void showBanner(Activity activity, LinearLayout container) {
		AdView banner = new AdView(activity);
		container.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		banner.loadAd(new AdRequest.Builder().build());
	}
}
