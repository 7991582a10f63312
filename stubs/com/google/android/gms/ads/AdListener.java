/*
 * Stand-in for Google Mobile Ads' AdListener (not served from Maven Central).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}
}
