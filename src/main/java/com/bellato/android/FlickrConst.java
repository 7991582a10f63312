/*
 * Holds one shared Uri constant, parsed once when the class loads.
 */
package com.bellato.android;

import android.net.Uri;

public final class FlickrConst {
	public static final Uri OAUTH_CALLBACK_URI = Uri.parse("flickrj-android-oauth://oauth");
}
