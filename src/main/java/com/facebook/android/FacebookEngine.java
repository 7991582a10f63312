package com.facebook.android;

import android.app.Activity;
import android.graphics.Bitmap;

public final class FacebookEngine {
	private static FacebookEngine instance = null;

	public static FacebookEngine getInstance() {
		if (instance == null) {
			instance = new FacebookEngine();
		}
		return instance;
	}

	public boolean isLogin() {
		return false;
	}

	public void login(Activity a_activity, Facebook.DialogListener a_listener) {
	}

	public void feedWithImage(Bitmap a_bitmap, String a_message, AsyncFacebookRunner.RequestListener a_listener) {
	}

	public void logout() {
	}
}
