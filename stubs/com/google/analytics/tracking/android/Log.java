/*
 * Stand-in for Google Analytics v2's Log (not served from Maven Central): writes to android.util.Log.
 */
package com.google.analytics.tracking.android;

public final class Log {
	private static final String TAG = "GAV2";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
