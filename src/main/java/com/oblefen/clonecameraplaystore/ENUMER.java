package com.oblefen.clonecameraplaystore;

public final class ENUMER {
	//image status used in image array of data manager
	public static final int IMAGE_STATUS_REMOVED = 0;
	public static final int IMAGE_STATUS_ARRIVE = 1;
	public static final int IMAGE_STATUS_BLANK = 2;
	
	//message enumer for handler
	public static final int MSG_TIMER = 11;
	
	//sound tag enumerator
	public static final int SND_TAG_BIFF = 0;
	public static final int SND_TAG_FOCUS = 1;
	public static final int SND_TAG_STB1 = 2;
	public static final int SND_TAG_STB2 = 3;
	public static final int SND_TAG_STB3 = 4;
	public static final int SND_TAG_TIMER = 5;
	
	//Take Type Enumerator
	public static final int TAKE_NORMAL = 4;
	public static final int TAKE_TIMER = 5;
	
	//Flash
	public static final int FLASH_ON = 0;
	public static final int FLASH_OFF = 1;
}
