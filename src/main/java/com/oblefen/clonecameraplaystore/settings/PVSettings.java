package com.oblefen.clonecameraplaystore.settings;

/** 구글 애널리틱스 작동 설정 Boolean 형태로 하면 전부 on/off 시킬수있음.. */
public class PVSettings {

	/**
	 * Master switch; false keeps analytics off throughout.
	 */
	public static final Boolean B_GOOGLE_ANALYTICS_ON = false;	//default is false : 구글 애널리틱스는 디폴트 off.
}
