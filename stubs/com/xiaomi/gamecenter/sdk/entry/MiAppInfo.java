/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): the app's billing identity.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
	private String _appId;
	private String _appKey;
	private MiAppType _appType;

	public void setAppId(String appId) {
		_appId = appId;
	}

	public void setAppKey(String appKey) {
		_appKey = appKey;
	}

	public void setAppType(MiAppType appType) {
		_appType = appType;
	}
}
