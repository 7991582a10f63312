/*
 * Wraps one Facebook object in a singleton and keeps its access token in the app's private
 * preferences file "facebook-android-pref". login forwards each authorize outcome to the caller's
 * listener, saving the token first on success; isLogin only tests that a token is stored, and
 * logout deletes it. feedWithImage reloads the stored token into the Facebook object, encodes the
 * bitmap as JPEG and posts it with a message to "me/photos" through AsyncFacebookRunner. isLogin,
 * feedWithImage and logout reach preferences through DataManager._resultActivity, so that field
 * must be set before they run.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.oblefen.clonecameraplaystore.DataManager;

import java.io.ByteArrayOutputStream;

public final class FacebookEngine {
	private static FacebookEngine instance = null;
	Facebook _facebook = new Facebook();

	/**
	 * Created on the first call, with no locking; every later call returns the same object.
	 */
	public static FacebookEngine getInstance() {
		if (instance == null) {
			instance = new FacebookEngine();
		}
		return instance;
	}

	public boolean isLogin() {
		SharedPreferences settings = DataManager._resultActivity.getSharedPreferences("facebook-android-pref", Context.MODE_PRIVATE);
		return null != settings.getString("facebook-android-accessToken", null);
	}

	public void login(final Activity a_activity, final Facebook.DialogListener a_listener) {
		_facebook.authorize(a_activity, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				Editor editor = a_activity.getSharedPreferences("facebook-android-pref", Context.MODE_PRIVATE).edit();
				// Saved before the caller's listener runs, so isLogin already answers true there.
				editor.putString("facebook-android-accessToken", values.getString("access_token"));
				editor.commit();
				a_listener.onComplete(values);
			}

			public void onFacebookError(FacebookError e) {
				a_listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				a_listener.onError(e);
			}

			public void onCancel() {
				a_listener.onCancel();
			}
		});
	}

	public void feedWithImage(Bitmap a_bitmap, String a_message, AsyncFacebookRunner.RequestListener a_listener) {
		SharedPreferences settings = DataManager._resultActivity.getSharedPreferences("facebook-android-pref", Context.MODE_PRIVATE);
		_facebook.setAccessToken(settings.getString("facebook-android-accessToken", null));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		a_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

		Bundle params = new Bundle();
		params.putByteArray("picture", stream.toByteArray());
		params.putString("message", a_message);
		new AsyncFacebookRunner(DataManager._resultActivity, _facebook).request("me/photos", params, "POST", a_listener);
	}

	public void logout() {
		Editor editor = DataManager._resultActivity.getSharedPreferences("facebook-android-pref", Context.MODE_PRIVATE).edit();
		editor.remove("facebook-android-accessToken");
		editor.commit();
	}
}
