/*
 * Stand-in for the Xiaomi game center SDK (not served from Maven Central): what an offline payment buys.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOffline {
	private String _cpOrderId;
	private String _productCode;
	private int _count;

	public void setCpOrderId(String cpOrderId) {
		_cpOrderId = cpOrderId;
	}

	public void setProductCode(String productCode) {
		_productCode = productCode;
	}

	public void setCount(int count) {
		_count = count;
	}
}
