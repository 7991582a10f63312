/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): the result of a payment.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
