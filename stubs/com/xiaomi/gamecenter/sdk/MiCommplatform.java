/*
 * Stand-in for the Xiaomi game center SDK's billing service (not served from Maven Central).
 * A billing service is not rebuilt: every payment answers unpaid.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public final class MiCommplatform {
	public static final int PAY_NOT_PAID = -1;

	private static MiCommplatform sInstance = null;

	public static void Init(Context context, MiAppInfo appInfo) {
		sInstance = new MiCommplatform();
	}

	public static MiCommplatform getInstance() {
		return sInstance;
	}

	public void miUniPayOffline(Activity activity, MiBuyInfoOffline buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(PAY_NOT_PAID);
	}
}
