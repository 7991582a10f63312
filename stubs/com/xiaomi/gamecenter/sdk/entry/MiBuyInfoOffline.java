/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): what an offline payment buys.
 * The billing stand-in answers unpaid whatever is bought, so it keeps nothing.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOffline {
	public void setCpOrderId(String cpOrderId) {
	}

	public void setProductCode(String productCode) {
	}

	public void setCount(int count) {
	}
}
