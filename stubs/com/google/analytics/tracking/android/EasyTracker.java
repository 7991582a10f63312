/*
 * Stand-in for Google Analytics v2's EasyTracker (not served from Maven Central).
 * The analytics service is not rebuilt: activity starts and events are written to android.util.Log.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public final class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void activityStart(Activity activity) {
		Log.i("activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i("activityStop " + activity.getClass().getSimpleName());
	}

	public static final class Tracker {
		public void sendEvent(String category, String action, String label, Long value) {
			// Logs only; the real Tracker sends the event to Analytics.
			Log.i("event " + category + "/" + action + "/" + label + "/" + value);
		}
	}
}
