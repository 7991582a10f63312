/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not served from Maven Central.
 * An ad service is not rebuilt: the view takes a request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}
}
