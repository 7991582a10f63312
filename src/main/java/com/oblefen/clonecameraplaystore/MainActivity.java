/*
 * Runs the home screen. onCreate loads the settings, records the window size, resets the capture
 * session and wires the navigation and overlay buttons. Full-screen overlays (menu, settings) are
 * added to a container, and the back key closes them before leaving the activity. A banner is
 * shown unless the ads-removed setting is stored. Analytics tracking starts and stops with the
 * activity's visible lifetime.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblefen.admanager.ADManager;
import com.oblefen.clonecameraplaystore.settings.PVSettings;

public class MainActivity extends CCActivity {
	
	/*************************************************************************
	  *** Declare constants/variables
	  ***
	*************************************************************************/
	public final int MARGIN_ICON_RIGHT = 10;
	public final int MARGIN_ICON_LEFT  = 10;
	private static final String TAG = "CloneCam_Main";
	private ImageButton _btnInstagram = null;
	private ImageButton _btnTutorial = null;
	private ImageButton _btnTw = null;
	public RelativeLayout _container = null;
	
	
	MainMenu _mainMenu = null;
	MainSetting _mainSetting = null;	
	
	/**
	 * Set true in onCreate and cleared at the end of the first onStart.
	 */
	boolean _isFirstInitialize;
	Activity _this = null;
	
	//Ad
	public LinearLayout bannercontainer = null;
	
	/*************************************************************************
	  *** onCreate/onDestroy event of Activity
	  ***
	  *************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_isFirstInitialize = true;
		_this = this;
		
		//enable HW acceleration where available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		
		// Window features have to be requested before setContentView attaches the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		setContentView(R.layout.activity_main);
		
		// 0. data manager initialization
		DataManager.sharedManager().initPreference(this);
		
		//1. UI initialization
		_container = (RelativeLayout)findViewById(R.id.mainActivity_container);
		// Stores the raw display size for later screens that derive overlay and preview sizes from
		// it.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DataManager.setWinWidth(display.getWidth());
		DataManager.setWinHeight(display.getHeight());

		//2. core process initialization		
		DataManager.sharedManager().cccore.setAppContext(getApplicationContext());
		// Each entry to the home screen discards any images, masks and result left from an earlier
		// session.
		DataManager.sharedManager().clearMemory();
		
		//3. make event handler
		//3-1. EVENT_HANDLE insatgram button		
		_btnInstagram = (ImageButton) findViewById(R.id.btnMainGallery);		
		_btnInstagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openInstagram();
			}
		});
				
		//3-2. EVENT_HANDLE tutorial button		
		_btnTutorial = (ImageButton) findViewById(R.id.btnMainFb);		
		// Opens the tutorial and finishes this activity, so going back from the tutorial does not
		// return to this instance.
		_btnTutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,TutorialMenu.class);
				startActivity(intent);
				finish();
			}
		});
		
		//3-3. EVENT_HANDLE twitter button		
		_btnTw = (ImageButton) findViewById(R.id.btnMainTw);		
		_btnTw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a fixed web page through whatever app handles ACTION_VIEW.
				Uri uri = Uri.parse("http://mobile.twitter.com/example_studio");
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	startActivity(intent);				
			}
		});
		
		//3-4. EVENT_HANDLE camera button		
		CCImageButton btnCamera = (CCImageButton) findViewById(R.id.btnMainCamera);		
		btnCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launch is posted to this thread with a 200 ms delay, so the click handler
				// returns before the camera starts. Finishing afterwards removes this screen from
				// the back stack.
				Intent intent = new Intent(MainActivity.this,CameraView.class);
				Handler h = new Handler();
				h.postDelayed(new Runnable(){ 
	                @Override 
	                public void run() { 
	                	startActivity(intent);
	                	finish();
	                } 
	            }, 200);
				
			}
		});
		
		//3-4. MAINMENU BUTTON		
		CCScaleButton btnMainMenu = (CCScaleButton) findViewById(R.id.btnMainMenu);		
		// Each click builds a fresh menu view and adds it over the container at full size.
		// onBackPressed closes it while it is still attached.
		btnMainMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(_mainMenu != null){
					_mainMenu = null;
				}
				_mainMenu = new MainMenu(MainActivity.this,_this);
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					    ViewGroup.LayoutParams.FILL_PARENT,
					    ViewGroup.LayoutParams.FILL_PARENT);
				_container.addView(_mainMenu, lp);
			}
		});
		
		//3-3. SETTING
		CCScaleButton btnMainSetting = (CCScaleButton) findViewById(R.id.btnMainSetting);		
		btnMainSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_mainSetting != null){
					_mainSetting = null;
				}
				_mainSetting = new MainSetting(MainActivity.this);
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					    ViewGroup.LayoutParams.FILL_PARENT,
					    ViewGroup.LayoutParams.FILL_PARENT);
				_container.addView(_mainSetting, lp);	
			}
		});
		

		//ADS
		bannercontainer = (LinearLayout) findViewById(R.id.main_banner_container);
		// With ads removed, the banner's whole parent layout is detached from its own parent, and
		// the container reference is cleared.
		if(DataManager.sharedManager().isAdsRemoved())
		{
			ViewGroup parent = (ViewGroup)bannercontainer.getParent();
			ViewGroup grandParent = (ViewGroup)parent.getParent();
			grandParent.removeView(parent);
			bannercontainer=null;
		}else
		{
			//Custom AD
			ADManager oAdManager = ADManager.getInstance();
			oAdManager.showBanner(this, bannercontainer);
		}	
	}
	
	@Override
	protected void onDestroy() {
		// Releases the view tree before the superclass tears down the activity.
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		DataManager.unBindResources(rootView);
		super.onDestroy();
	}
	
	/*************************************************************************
	  *** inherited method
	  ***
	*************************************************************************/

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Loads a banner only when the layout contains this ad view.
		AdView adView = (AdView) this.findViewById(R.id.main_adView);
		AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd( adRequest );
            adView.setAdListener(new AdListener(){
            	@Override
            	public void onAdFailedToLoad(int errorCode){
            		super.onAdFailedToLoad(errorCode);
            	}
            });
        }
		
		_isFirstInitialize = false;
		
		//google analytics
		if (PVSettings.B_GOOGLE_ANALYTICS_ON) {
			EasyTracker.getInstance().activityStart(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		//google analytics
		if (PVSettings.B_GOOGLE_ANALYTICS_ON) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	
	/*************************************************************************
	  *** private methods
	  ***
	*************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	public void onBackPressed() {	    
	    // The menu overlay is closed first, then the settings overlay. Only when neither is
	    // attached does back fall through to the default behaviour.
	    if(_mainMenu != null && _mainMenu.getParent() != null){
			_mainMenu.close();
			_mainMenu = null;			
		}else if(_mainSetting != null && _mainSetting.getParent() != null){
			_mainSetting.close();
			_mainSetting = null;			
		}else{
			super.onBackPressed();
		}
    }
	
	private void openInstagram() {
    	Uri uri = Uri.parse("http://web.stagram.com/tag/clonecamera");
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
    }
    
    /**
     * Reports whether the given package is installed by asking the package manager for its
     * application info. A NameNotFoundException gives false.
     */
    private boolean appInstalledOrNot(){  
    	boolean app_installed = false;  
    	try { 
    		getPackageManager().getApplicationInfo("com.instagram.android", 0); 
    		app_installed = true;  
    	} catch(PackageManager.NameNotFoundException e) { 
    		app_installed = false;  
    	}
    	return app_installed;  
    }  
    
}
