/*
 * Stand-in for the Facebook Android SDK's Facebook (com.facebook.android), a sign-in service that is not rebuilt.
 */
package com.facebook.android;

import android.os.Bundle;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
