/*
 * Holds compile-time constants for the app's home, social and store links, its contact email, and
 * flags choosing which in-app billing service to use.
 */
package com.oblefen.clonecameraplaystore;

public class PVConstants {

	// twitter & facebook
	public static final String CLONE_CAMERA_HOME_URL = "http://www.photo-app.example";
	public static final String CLONE_CAMERA_FACEBOOK_URL = "http://m.facebook.com/sampledeveloper";
	public static final String CLONE_CAMERA_TWITTER_URL = "http://mobile.twitter.com/sampledeveloper";
	/**
	 * Differs from APP_URL only by the added review query parameters.
	 */
	public static final String STAR_RATE_URL = "market://play.google.com/store/apps/details?id=com.oblefen.clonecameraplaystore&reviewId=0&write_review=true";
	public static final String APP_URL = "market://play.google.com/store/apps/details?id=com.oblefen.clonecameraplaystore";
	
	public static final String EMAIL_ADDRESS = "info@photo-app.example";
	
	/**
	 * Only the Google Play flag is true here, so it is the billing service selected.
	 */
	public static final boolean USE_GOOGLE_IAB	= true;		//for google play
	public static final boolean USE_XIAOMI_IAB	= false;	//for xiaomi app store
	
}
