/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): the kind of app.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
	offline
}
