/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): the app's billing identity.
 * The billing stand-in answers unpaid whatever it holds, so it keeps nothing.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
	public void setAppId(String appId) {
	}

	public void setAppKey(String appKey) {
	}

	public void setAppType(MiAppType appType) {
	}
}
