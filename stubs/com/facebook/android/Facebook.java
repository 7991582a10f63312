/*
 * Stand-in for the Facebook Android SDK's Facebook (com.facebook.android), a sign-in service that is not rebuilt.
 * Its sign-in succeeds at once and hands back a new access token.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	private String _accessToken = null;

	public void authorize(Activity activity, DialogListener listener) {
		_accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", _accessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String token) {
		_accessToken = token;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
