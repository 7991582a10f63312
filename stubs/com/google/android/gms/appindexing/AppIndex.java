/*
 * Stand-in for Google App Indexing's AppIndex (not served from Maven Central).
 * Google's indexing service is not rebuilt: starting and ending a view only needs a connected client.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
	public static final String API = "AppIndex.API";
	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	public static final class AppIndexApi {
		public void start(GoogleApiClient client, Action action) {
		}

		public void end(GoogleApiClient client, Action action) {
		}
	}
}
