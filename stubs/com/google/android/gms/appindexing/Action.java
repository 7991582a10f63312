/*
 * Stand-in for Google App Indexing's Action (not served from Maven Central): the description of a viewed page.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private Action() {
	}

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
