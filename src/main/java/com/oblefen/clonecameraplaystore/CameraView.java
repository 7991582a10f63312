/*
 * Runs a multi-shot camera screen: a SurfaceView preview on the android.hardware.Camera API, a
 * shutter that fires at once or on a repeating countdown, and controls for flash, front/rear
 * switching, grid, guides, retake and next. Surface callbacks open the camera, size it through
 * setValidPreviewSize and start the preview. Each JPEG goes into the shared DataManager, and its
 * saved count decides which buttons are enabled and when the first shot's overlay appears. A
 * Handler that re-posts itself every second runs the timer and shares _fCurrentInterval,
 * _nTimerTakenCnt and the shutter's selected state with the click listeners. Leaving returns to
 * MainActivity after clearing the shots, or moves on to MaskView once two or more shots exist.
 */
package com.oblefen.clonecameraplaystore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oblefen.clonecameraplaystore.popup.PopupDialog;
import com.oblefen.clonecameraplaystore.popup.PopupDialogListener;
import com.oblefen.clonecameraplaystore.settings.PVSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose state lives in fields shared by the surface, picture, timer and button callbacks.
 * All of these run on the main thread, so the fields are read and written without locking.
 */
@SuppressLint("CutPasteId") public class CameraView extends Activity{
	private static final String TAG = "CloneCam_Camera";
	
	
	public static final int IN_SAMPLE_SIZE = 8; // 2^3 and 1/8 size
	
	
	/**
	 * Built in setValidPreviewSize on every camera setup; each run replaces the previous instance.
	 */
	Camera.PreviewCallback _PreviewCB = null; 
	
	/**
	 * Process-wide singletons, so saved shots and settings outlive this activity and are visible
	 * to the next screen.
	 */
	public DataManager  _pData = DataManager.sharedManager();
	public SndManager _pSnd = SndManager.sharedManager();
	
	private Camera mCamera;
	private ImageView mImageOverlay;
	
	/**
	 * Set once the first startPreview succeeds, so later surfaceChanged calls stop the running
	 * preview before they restart it.
	 */
	private boolean isPreviewRunning = false;
	
	private SurfaceView _pSurface;
	
	/**
	 * Tracks which camera is open; rotateCamera flips it, and setValidPreviewSize applies flash
	 * only while it is false.
	 */
	private boolean _bCurCameraFront = false;
	public boolean _bSupportFrontCam = false;
	
	/**
	 * Holder kept from surfaceCreated; rotateCamera needs it to reattach a newly opened camera,
	 * and does nothing while it is null.
	 */
	private SurfaceHolder _holder = null;
	/**
	 * Only the first surfaceChanged size is recorded, because the height guard is non-zero after
	 * that.
	 */
	public int _nSurfaceWidth = 0;
	public int _nSurfaceHeight = 0;
	
	/**
	 * True from takePicture until the JPEG callback runs; the shutter listener ignores taps during
	 * that window.
	 */
	private boolean mInProgress;
	
	public ImageButton _pBtnFlash ;
	/**
	 * Set from the system flash feature in setButtons; changeFlashMode and the flash button
	 * visibility both check it.
	 */
	public boolean _bSurpportFlash;
	
	// 0 : flash on, 1 : flash off
	public int  _nCurFlashState = ENUMER.FLASH_OFF;
	
	/**
	 * Guarded by optionPadOnOff, which returns early when the requested state equals this flag.
	 */
	public boolean _bOptionMenuOpen = false;
	
	// 4 : normal take, 5 : timer take
	public int _nCurTakeMode = ENUMER.TAKE_NORMAL;
	
	
	private ImageButton _pBtnOption = null;
	
	/**
	 * Opening the option pad also sets this true, so the later collapse to the hide-button strip
	 * goes through timerPadOnOff.
	 */
	public boolean _bTimerMenuOpen = false;

	public CCTextView _ptxtTimerRemain = null;
	private RelativeLayout _viewCountDown = null;

	/**
	 * Delay in milliseconds chosen by the timer buttons (5000 to 60000); _fCurrentInterval counts
	 * down from it.
	 */
	private float _ftimerInterval = 0;
	private float _fCurrentInterval = 0;
	
	private CCScaleButton _pBtnNext;
		
	private CCScaleButton _pBtnTakeBase ;

	public CCScaleButton _pBtnTimer5;
	public CCScaleButton _pBtnTimer10;
	public CCScaleButton _pBtnTimer15;
	public CCScaleButton _pBtnTimer30;
	public CCScaleButton _pBtnTimer60;
	
	private CCScaleButton _pBtnFront;
	
	public CCImageButton _pBtnTimerStop = null;
	
	/**
	 * Created in setButtons; onPause, Next, Retake and the stop button cancel its pending
	 * MSG_TIMER messages.
	 */
	private Handler _pTimerHandler = null;
	/**
	 * Starts from the saved count when a timer run begins and goes up once per timed shot; the
	 * handler stops re-posting when it reaches DataManager.MAX_PHOTO.
	 */
	private int _nTimerTakenCnt = 0;
	
	private RelativeLayout _viewTakenCnt = null;
	private RelativeLayout _guide_Shot = null;
	private FrameLayout _guide_Orientation = null;
	private RelativeLayout _guide_Fit = null;
	
	private GoogleApiClient client;
	
	// for screen orientation	
	int _nCurOrientationAngle = 0;
	int _nLastOrientationAngle = 0;
	
	
	/**
	 * Which helper overlay is shown; setGuideMode keeps it in step with the three guide views, and
	 * any tap on the preview resets it to NONE.
	 */
	enum E_CAMERA_VIEW_GUIDE_MODE
	{
		E_CAMERA_VIEW_GUIDE_MODE_NONE,
		E_CAMERA_VIEW_GUIDE_MODE_FULL,
		E_CAMERA_VIEW_GUIDE_MODE_SHOT,
		E_CAMERA_VIEW_GUIDE_MODE_ORIENTATION,
		E_CAMERA_VIEW_GUIDE_MODE_FIT
	}
	
	E_CAMERA_VIEW_GUIDE_MODE _eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_NONE;
	
	
	
	private PopupDialog _popup = null;
	
	private View _FocusMark = null;
	/**
	 * Counter for the focus-mark handler loop; showFocusMark resets it to 5000 and the handler
	 * lowers it once per message.
	 */
	int _FocusMarkDelayTime = 0;
	
	public CCTextView _takenCountView = null;
	
	boolean _isFirstInitialize ;
	
	/**
	 * Negates the input fraction, so an animation using it runs from 0 toward -1 instead of 0 to
	 * 1.
	 */
	public class ReversInterpolator implements Interpolator {   
	     @Override  
	     public float getInterpolation(float input) {   
	          return -input;   
	     }   
	 }
	
	/**
	 * onStart always follows onCreate, so client has been built by the time connect is called
	 * here.
	 */
	@Override
    public void onStart() {
        super.onStart();
        client.connect();
        if(PVSettings.B_GOOGLE_ANALYTICS_ON){
        	EasyTracker.getInstance().activityStart(this);
        }
		_isFirstInitialize = false;
		
		// start app indexing
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"CameraView Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.oblefen.clonecameraplaystore/http/host/path")
				);
		AppIndex.AppIndexApi.start(client, viewAction);
    	
    }

	@Override
    public void onStop() {
        super.onStop();

		// end app indexing
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"CameraView Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.oblefen.clonecameraplaystore/http/host/path")
				);
		// The action must be ended while the client is still connected, so this comes before
		// disconnect below.
		AppIndex.AppIndexApi.end(client, viewAction);
        if(PVSettings.B_GOOGLE_ANALYTICS_ON){
        	EasyTracker.getInstance().activityStop(this);
        }
        client.disconnect();
    }
	
	
	
	/**
	 * Owns the camera's life: it opens on surface creation, restarts the preview on each size
	 * change and releases on destruction, so the camera is held only while the surface exists.
	 */
	private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Nothing to release when opening failed or rotateCamera already dropped the camera.
			if (mCamera == null)
				return;
			// The preview callback is cleared before stopping and releasing, so no frame is
			// delivered to a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			Log.i(TAG, "Camera released");
		}

		// Looks the method up by reflection and ignores every exception, so on a platform without
		// it the call does nothing.
		protected void setDisplayOrientation(Camera camera, int angle){
	        Method downPolymorphic;
	        try
	        {
	            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
	            if (downPolymorphic != null)
	                downPolymorphic.invoke(camera, new Object[] { angle });
	        }
	        catch (Exception e1)
	        {
	        }
	    }

		
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			try {
				// Camera.open() with no index opens the first back-facing camera, which is why the
				// core is told the facing is not front.
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				Log.e(TAG, "Camera failed to open");	// held by another app: no camera, no preview
			}
			if (mCamera == null)
				return;
			
			_pData.cccore.setCameraFacing(false);

			_holder = holder; 
			// Orientation, preview size, picture size and flash are all set before
			// setPreviewDisplay; surfaceChanged starts the actual preview.
			setValidPreviewSize();

			Log.i(TAG, "Camera opened");
			try {
 		        mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
				Log.e(TAG, "Camera opened error");
				// When the surface can't be attached, the camera is released and nulled, so the
				// later callbacks see no camera.
				mCamera.release();
				mCamera = null;
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Log.d(TAG, "surfaceChanged("+width+","+height+")");
			
			if(_nSurfaceHeight == 0)
			{
				_nSurfaceWidth = width;
				_nSurfaceHeight = height;
			}
			// The preview must be stopped before its display is attached again and it is restarted
			// below.
			if (isPreviewRunning) 
			{
				mCamera.stopPreview();
			}

			// The overlay takes the surface's current size, so the translucent overlay of the
			// first shot lines up with the live preview.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(width,height);
			
			mImageOverlay.setLayoutParams(lp1);

			
			try 
	        {
				mCamera.setPreviewDisplay(holder);
 		        // Exceptions here are only logged, so a preview that fails to start leaves
 		        // isPreviewRunning unchanged.
 		        mCamera.startPreview();
				isPreviewRunning = true;
			} 
	        catch (Exception e) 
			{
				Log.d(TAG, "Cannot start preview");
			}
			
			Log.i(TAG, "Camera preview started");
		}
	};
	
	/**
	 * Only logs; with this callback passed in, the camera can run its shutter feedback at capture
	 * time.
	 */
	private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		  Log.i(TAG, "onShutter");
		}

	};

	/**
	 * The raw-image callback does nothing; the JPEG callback below does the real work.
	 */
	private Camera.PictureCallback mDataListener = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};
	
	private void performTakePicture()
	{
		// The front switch and Next are greyed out while a shot is taken; the front switch stays
		// disabled until releaseResources, so every shot in one set comes from the same camera.
		_pBtnFront.setEnabled(false);
		_pBtnFront.setAlpha(0.3f);
		_pBtnNext.setEnabled(false);
		_pBtnNext.setAlpha(0.3f);
        // Picture callbacks arrive later on the main thread; mInProgress, set right after, blocks
        // new shutter taps until the JPEG callback clears it.
        mCamera.takePicture(mShutterListener, mDataListener, mPicutureListener);
        mInProgress = true;
	}
	
	/**
	 * Runs on each JPEG. It stores the shot, then uses the new saved count to update the overlay,
	 * guides and buttons before restarting the preview.
	 */
	private Camera.PictureCallback mPicutureListener = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			Log.i(TAG, "Picture Taken");
			if(data != null)
			{
				Log.i(TAG, "JPEG Picture Taken");
				
				// The JPEG bytes are kept in memory by DataManager; savedCount reads back how many
				// shots the set now holds.
				_pData.saveDataInMemory(data);
				
				int savedCnt = _pData.savedCount();
								
				if(savedCnt == 0)
				{
					_nLastOrientationAngle = _nCurOrientationAngle;	
				}			
				
				savedCnt = _pData.savedCount();
				// After the first shot the overlay shows the image DataManager prepares from it,
				// so the next shots can be lined up against it.
				if(savedCnt == 1)
				{
					mImageOverlay.setImageBitmap(_pData.getOverlayImage());
					
					if(_pData.isGuideOn())
					{
						// The fit guide is shown only in normal mode; in timer mode the next shot
						// fires on its own with no tap.
						if(_nCurTakeMode == ENUMER.TAKE_NORMAL)
						{
							setGuideMode(E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_FIT);
						}
					}
				}
				else if( savedCnt > 1)
				{
					_pBtnNext.setEnabled(true);
					_pBtnNext.setAlpha(1.0f);
				}
				
				// Once the limit is reached the shutter is disabled, and the timer handler also
				// stops re-posting.
				if( savedCnt >= DataManager.MAX_PHOTO)
				{
					_pBtnTakeBase.setEnabled(false);
					_pBtnTakeBase.setAlpha(0.3f);
				}
	    
				showTakenIcon(savedCnt);
				
			    // Need to start preview again
				camera.startPreview();
				
				// In timer mode the shutter stays selected, so the click listener keeps rejecting
				// taps while the countdown repeats.
				if(_nCurTakeMode != ENUMER.TAKE_TIMER)
				{
					_pBtnTakeBase.setSelected(false);
				}
				mInProgress = false;
			}
	  	}

	};
	
	
	/**
	 * Shutter tap handler. The button's selected state works as a re-entry guard: a tap while
	 * selected is ignored, and the first accepted tap sets it.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			if (mCamera == null || mInProgress) 
				return;
			if(_pBtnTakeBase.isSelected())
			{
				return;
			}
			else
			{
				_pBtnTakeBase.setSelected(true);	
			}
			
			{
				// Any visible shot or fit guide is hidden before capture so it is not left over
				// the preview.
				if(_guide_Shot.getVisibility() == View.VISIBLE)
				{
					_guide_Shot.setVisibility(View.INVISIBLE);
				}
				
				if(_guide_Fit.getVisibility() == View.VISIBLE)
				{
					_guide_Fit.setVisibility(View.INVISIBLE);
				}
				
				switch(_nCurTakeMode)
				{
				case ENUMER.TAKE_NORMAL: // normal take
					performTakePicture();
					break;
				case ENUMER.TAKE_TIMER: // timer take
					// Starts the repeating countdown and folds the timer pad back to its
					// hide-button strip.
					performTakePictureDelayed();
						timerPadOnOff(false);
					break;
				}
			}
		}
	};
	
	
	// Timer Take
	private void performTakePictureDelayed() {
		// The shutter stays disabled during the countdown; showTimerStopButton(false) re-enables
		// it once the timer is stopped.
		_pBtnTakeBase.setEnabled(false);
		_pBtnTakeBase.setAlpha(0.3f);
		
		_pBtnTakeBase.setSelected(true);
		_fCurrentInterval = _ftimerInterval + 1000;	// the first tick comes at once and shows the whole delay
		_nTimerTakenCnt = _pData.savedCount();
		_pTimerHandler.sendEmptyMessage(ENUMER.MSG_TIMER);
	}
	
	/**
	 * Stops the countdown: removes pending ticks, hides the count and restores the buttons. The
	 * shutter is deselected here only with fewer than 3 shots, though showTimerStopButton also
	 * deselects it below MAX_PHOTO.
	 */
	public void stopTimerTakePicture()
	{
		if(_pData.savedCount() < 3)
		{
			_pBtnTakeBase.setSelected(false);
		}
		_pTimerHandler.removeMessages(ENUMER.MSG_TIMER);
		_viewCountDown.setVisibility(View.INVISIBLE);
		showTimerStopButton(false);		
	}
	
	/**
	 * Keeps the stop button's visibility in step with the countdown. Hiding it also restores the
	 * shutter: enabled below MAX_PHOTO, otherwise left disabled.
	 */
	public void showTimerStopButton(boolean show)
	{
		if(show)
		{
			_pBtnTimerStop.setVisibility(View.VISIBLE);
		}
		else
		{
			_pBtnTimerStop.setVisibility(View.INVISIBLE);
			
			{
				if(_pData.savedCount() < DataManager.MAX_PHOTO)
				{
					_pBtnTakeBase.setEnabled(true);
					_pBtnTakeBase.setAlpha(1.0f);	
					_pBtnTakeBase.setSelected(false);
				}
				else
				{
					_pBtnTakeBase.setEnabled(false);
				}
			}
		}
		// The screen is kept awake only while the stop button is shown, that is, during a
		// countdown.
		_pBtnTimerStop.setKeepScreenOn(show);
	}

	/**
	 * Back dismisses an open popup. With no popup, it leaves at once when nothing is saved, and
	 * asks for confirmation before dropping saved shots. A popup that is set but not attached
	 * makes back do nothing.
	 */
	@Override
	public void onBackPressed() {
		if(_popup != null && _popup.getParent() != null)
		{
			_popup.dismiss();
			_popup = null;
		}
		else if( _popup == null )
		{
			if( DataManager.sharedManager().savedCount() == 0)
			{
				releaseResources();
				showTakenIcon(0);
				// Starts MainActivity and finishes this one, so back does not return to the
				// emptied camera screen.
				Intent intent = new Intent(CameraView.this, MainActivity.class);
				startActivity(intent);				
				finish();
			}
			else
			{
				_popup = new PopupDialog(this);
				Resources res = getResources();
				_popup.setText(res.getString(R.string.RETAKE_POPUP_TEXT)	, 
						res.getString(R.string.RETAKE_POPUP_TITLE));
				_popup.setListener(new PopupDialogListener(){

						@Override
						public void onYesBtnClicked(View a_oSender) {
							
							releaseResources();
							showTakenIcon(0);
							Intent intent = new Intent(CameraView.this, MainActivity.class);
							startActivity(intent);
							finish();
						}


						@Override
						public void onNoBtnClicked(View a_oSender) {
							_popup.dismiss();
							_popup = null;
							
						}
					
				});
				
				// The popup is a view added over the camera layout, not a window, which is why
				// onBackPressed checks its parent to see if it is showing.
				RelativeLayout l = (RelativeLayout)findViewById(R.id.cameraView);				
				l.addView(_popup);
			}
		}
	}

	
	/**
	 * Picks a preview size close to 4:3 whose height is nearest h; w is not used. For sizes
	 * 640x480, 1280x720 and 1280x960 with h=1080, 1280x720 fails the 0.1 ratio test (1.78), and
	 * 1280x960 wins with a difference of 120 against 600. It falls back to the first size when
	 * none is near 4:3, and returns null when sizes is null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
	{
		final double ASPECT_TOLERANCE = 0.1;
		
		double targetRatio = 1.33333f;
		
		if(sizes == null) return null;
		
		
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		for (Camera.Size size : sizes) 
		{
			Log.i(TAG, "Support size ("+ size.width + "," + size.height + ")");
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			
			if (Math.abs(size.height - targetHeight) < minDiff) 
			{
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		
		if (optimalSize == null) 
		{
			optimalSize = sizes.get(0);
		}
		
		return optimalSize;
	}
	
	
	/**
	 * Fixed-point conversion: each channel is a weighted sum scaled by 256 and shifted down by 8,
	 * then clamped to 0..255. For Y=100 with Cb=Cr=0, each channel is (29800+128)>>8 = 116. The
	 * constant alpha is OR'ed into the top byte.
	 */
	private static int YUV2ARGB( int Y, int Cb, int Cr )
	{
	    int R =  ( Y*298 + Cr*409 + 128 ) >> 8 ;
	    int G =  ( Y*298 - Cb*100 - Cr*208 + 128) >> 8;
	    int B =  ( Y*298 + Cb*516 + 128 ) >> 8;
	    
	    if( R > 255 )
	    	R = 255;
	    else if( R < 0 )
	    	R = 0;
	    
	    if( G > 255 )
	    	G = 255;
	    else if( G < 0 )
	    	G = 0;
	    
	    
	    if( B > 255 )
	    	B = 255;
	    else if( B < 0 )
	    	B = 0;
	    
	    return 0xad000000 | R << 16 | G << 8 | B << 0;
	}
	
	
	
	/**
	 * Converts a frame with a full-size luma plane followed by interleaved chroma pairs into
	 * packed ints, one 2x2 block at a time, with all four pixels sharing one chroma pair. Width
	 * and height must be even, and the input must hold at least width*height*3/2 bytes.
	 */
	public static int[] convertYUV420p2ARGB( byte[] YUV420, int width, int height )
	{
		int[] ARGB= new int[width*height];
		
		
		int offs_line0 = 0;
		int offs_line1 = width;
		int offs_uv = width*height;
      
		for (int y = 0; y < height; y+=2) 
		{
			for (int x = 0; x < width; x+=2) 
			{
				int y0 = YUV420[offs_line0] & 0xff;
				int y1 = YUV420[offs_line0+1] & 0xff;
				int y2 = YUV420[offs_line1] & 0xff;
				int y3 = YUV420[offs_line1+1] & 0xff;

				// Note that U and V are swapped.
				int cU= YUV420[offs_uv+1] & 0xff;
				// The first byte of each chroma pair is read as V and the second as U, the reverse
				// of the U-first order.
				int cV= YUV420[offs_uv] & 0xff;
				
				
				
				// Chroma is centred by subtracting 128 so that YUV2ARGB receives signed offsets.
				int argb0 = YUV2ARGB(y0, cU-128, cV-128);
				int argb1 = YUV2ARGB(y1, cU-128, cV-128);
				int argb2 = YUV2ARGB(y2, cU-128, cV-128);
				int argb3 = YUV2ARGB(y3, cU-128, cV-128);
				
				ARGB[offs_line0] = argb0;
				ARGB[offs_line0+1] = argb1;
				ARGB[offs_line1] = argb2;
				ARGB[offs_line1+1] = argb3;
				
				offs_line0 += 2;
				offs_line1 += 2;
				offs_uv += 2;
			}
			
			// The inner loop moved offs_line1 to the start of the row after it, so both row
			// pointers jump ahead two rows. For width 4 after the first pair of rows, line0
			// becomes 8 and line1 becomes 12, while the chroma pointer has moved one chroma row.
			offs_line0 = offs_line1;
			offs_line1 += width;
      }
	    return ARGB;
	}

	
	/**
	 * Needs an open mCamera and a laid-out cameraView. It sets the display orientation, chooses
	 * matching preview and picture sizes, applies flash for the rear camera, and resizes the
	 * surface and overlay to the preview's aspect.
	 */
	public void setValidPreviewSize()
	{
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Portrait ROTATION_0 rotates the preview 90 degrees, and ROTATION_270 landscape uses 180.
		// Other rotations leave the orientation unchanged.
		if(display.getRotation() == Surface.ROTATION_0)
		{
			if(display.getWidth() < display.getHeight())
				mCamera.setDisplayOrientation(90);
			else
				mCamera.setDisplayOrientation(0);
		}
		else if(display.getRotation() == Surface.ROTATION_270)
		{
			if(display.getWidth() > display.getHeight())
				mCamera.setDisplayOrientation(180);
			else
				mCamera.setDisplayOrientation(90);
		}

		
		
		Camera.Parameters parameters = mCamera.getParameters();
		
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		
		RelativeLayout pOptionView = (RelativeLayout)findViewById(R.id.viewOptionContainer);
		
		RelativeLayout l = (RelativeLayout)findViewById(R.id.cameraView);
		// The layout height minus the option pad is passed as w and the layout width as h, so the
		// choice is driven by the layout width.
		Camera.Size previewSize = getOptimalPreviewSize(previewSizes, l.getHeight() - pOptionView.getHeight(), l.getWidth());
		
		Log.i(TAG, "selected preview Size("+previewSize.width+","+previewSize.height+") Display ("+display.getWidth()+","+display.getHeight()+")");
		
		List<Camera.Size> captureSizes = parameters.getSupportedPictureSizes(); 
		
		// The picture size is matched to the preview's ratio, so the saved JPEG frames the same
		// area as the preview.
		Camera.Size PictureSize = getOptimalPicutreSize(captureSizes, previewSize.width, previewSize.height);
		
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		parameters.setPictureSize(PictureSize.width, PictureSize.height);
				
		mCamera.setParameters(parameters);
		
		// When called, this turns a preview frame into JPEG at quality 90, decodes it, rotates it
		// 90 degrees into a new bitmap, shows it in the overlay and recycles the unrotated decode.
		_PreviewCB = new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Log.i("", "_bNeedCapture 0!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Camera.Parameters params = camera.getParameters();
			    int w = params.getPreviewSize().width;
			    int h = params.getPreviewSize().height;
			    int format = params.getPreviewFormat();

			    YuvImage image = new YuvImage(data, format, w, h, null);
			   
			   
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    Rect area = new Rect(0, 0, w, h);
			    image.compressToJpeg(area, 90, out);
			   
			    
				
				Bitmap bm = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			    Matrix mtx = new Matrix();
			    mtx.postRotate(90);
			    
			    Bitmap rotation = Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);
			    
			    
			    mImageOverlay.setImageBitmap(rotation);
			    bm.recycle();
			}
		};
		
		
		// The front camera gets no flash setting because the flash button is hidden for it.
		if(!_bCurCameraFront) // rear
		{
			changeFlashMode(_nCurFlashState);
		}
		
		
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)_pSurface.getLayoutParams();

		// Both sides are scaled by the same factor, so the aspect ratio stays the same up to
		// rounding. The camera already holds the sizes passed to setPreviewSize above, so it is
		// not affected.
		if( previewSize.width < _pSurface.getWidth() )
		{
			float PreviewFittingScale = (float)_pSurface.getWidth() / previewSize.height;
			
			previewSize.width = (int)((float)previewSize.width * PreviewFittingScale );
			previewSize.height = (int)((float)previewSize.height * PreviewFittingScale );
		}
		
		
		
	
		lp1.width=((RelativeLayout)findViewById(R.id.cameraView)).getWidth();
		// The preview is rotated on screen, so the height is the width times the long side over
		// the short side. For width 720 and preview 1280x960 the height is 720*1280/960 = 960.
		lp1.height=lp1.width * previewSize.width / previewSize.height;
		_pSurface.setLayoutParams(lp1);
		mImageOverlay.setLayoutParams(lp1);
		
		
		_pSurface.invalidate();
		
		
	}
	
	
	
	
		
	/**
	 * Keeps sizes whose ratio is within 0.01 of w/h. With several matches it takes the last one in
	 * list order wider than w, and otherwise the last match. For preview 640x480 and pictures
	 * 2592x1944, 1600x1200, 640x480, the match wider than 640 that comes last is 1600x1200. With
	 * no match it returns the first size.
	 */
	private Camera.Size getOptimalPicutreSize(List<Camera.Size> sizes, int w, int h) 
	{
		float PreviewRatio = (float)w / (float)h;
		
		ArrayList<Camera.Size> sizeList = new ArrayList<Camera.Size>();
		
		Camera.Size resultSize = null;
		
		for( Camera.Size oSize : sizes )
		{
			float ratio = (float)oSize.width / (float)oSize.height;
			
			if( Math.abs( PreviewRatio - ratio ) < 0.01 )
			{
				sizeList.add(oSize);
				resultSize = oSize;
			}
		}

		// a single match is used as-is
		if( sizeList.size() > 1 )
		{
			for( Camera.Size oSize : sizeList )
			{
				if( oSize.width > w )
				{
					resultSize = oSize;
				}
			}
			if( resultSize == null )
			{
				resultSize = sizeList.get(0);
			}
		}
		
		if( resultSize == null )
		{
			resultSize = sizes.get(0);
		}
		
		return resultSize;
	}
	
	/**
	 * Shows the saved count as text. The switch only logs an error above 4, and the text is set
	 * either way.
	 */
	private void showTakenIcon(int idx)
	{
		_takenCountView.setText(Integer.toString(idx));
		
		switch(idx)
		{
			case  0: 
			  // none taken.
				break;

			case 1:
			  // one taken.
				break ;	
			case 2: break ;	// two taken.
			case 3: break ;	// three taken.
			case 4: break ;	// four taken.
			default:
				Log.e(TAG, "invalid state");
				break;
		}
	}
	
	
	/**
	 * The bitmap is detached from the ImageView before recycling, so the view never draws a
	 * recycled bitmap.
	 */
	private void clearOverlay()
	{
		BitmapDrawable drawable = (BitmapDrawable)mImageOverlay.getDrawable();
		if(drawable != null)
		{
			Bitmap bmp = drawable.getBitmap();
			mImageOverlay.setImageBitmap(null);
			if(bmp != null)
			{
				bmp.recycle();
			}
		}
	}
	
	/**
	 * Resets the screen to an empty set: drops the overlay and the saved shots, resets the count
	 * and Next, and re-enables the front switch that performTakePicture disabled.
	 */
	private void releaseResources()
	{
		clearOverlay();
		_pData.clearMemory();
		showTakenIcon(0);
		_pBtnNext.setEnabled(false);
		_pBtnFront.setEnabled(true);
		_pBtnFront.setAlpha(1.0f);
		
	}
	
	/**
	 * Coming back to a stopped activity starts a new set: the shutter is re-enabled and earlier
	 * shots are discarded.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		_pBtnTakeBase.setEnabled(true);
		_pBtnTakeBase.setAlpha(1.0f);
		
		releaseResources();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// onStart sets it back to false, so it is true only between onCreate and the first
		// onStart.
		_isFirstInitialize = true;
		setContentView(R.layout.activity_camera_view);
		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		_FocusMark = findViewById(R.id.viewFocusMark);
		
		mImageOverlay = (ImageView)findViewById(R.id.viewOverlayView);
		// Half-transparent so the live preview shows through the overlay of the first shot.
		mImageOverlay.setAlpha(127);
		
		_pSurface = (SurfaceView)findViewById(R.id.viewCameraSurfaceView1);	
		
		SurfaceHolder holder = _pSurface.getHolder();
		
		_pSurface.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent evnt) 
			{
				int action = evnt.getAction();
				float nX = evnt.getX();
				float nY = evnt.getY();
				
				switch(action)
				{
				case MotionEvent.ACTION_DOWN:  
					
					break;
					// A tap first dismisses any guide. Only when none is showing does it trigger
					// autofocus on the rear camera and draw the focus mark where the finger
					// lifted.
					case MotionEvent.ACTION_UP:  
						
						if( _eCurGuideMode != E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_NONE )
						{
							setGuideMode(E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_NONE);
						}
						else
						{
							if(!_bCurCameraFront && mCamera != null)
							{
							mCamera.autoFocus(new Camera.AutoFocusCallback(){

								@Override
								public void onAutoFocus(boolean success,
										Camera camera) {
									
								}

								});
							showFocusMark((int)nX,  (int)nY);
							}
						}
						break;
				}
				// Returning true consumes every touch, which is what lets ACTION_UP reach this
				// listener.
				return true;
			}
			
		});
		
		// Camera setup starts from these surface callbacks, not from onCreate.
		holder.addCallback(mSurfaceListener);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Buttons, views and the timer handler are wired before guides and counters below, because
		// later steps use fields set there.
		setButtons();
		
		_takenCountView = (CCTextView)findViewById(R.id.takenPhotoCount);
		_takenCountView.setText("0");
		showTakenIcon(0);
		
		_guide_Shot = (RelativeLayout)findViewById(R.id.camera_view_guide_take);
		_guide_Orientation = (FrameLayout)findViewById(R.id.camera_view_guide_orientation);	
		_guide_Fit = (RelativeLayout)findViewById(R.id.camera_view_guide_fit);
		

		if(DataManager.sharedManager().isGuideOn() == true)
		{
			// setGuideMode needs the three guide views found just above.
			setGuideMode(E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_SHOT);
		}
		else
		{
			setGuideMode(E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_NONE);
		}
		
		ImageView pImgGrid = (ImageView)findViewById(R.id.viewGrid);		
		if( _pData.isGridOn() )
		{
			// The grid takes the surface's layout params, so it matches the surface size set in
			// the layout file.
			RelativeLayout.LayoutParams pSurfaceLp = (RelativeLayout.LayoutParams)_pSurface.getLayoutParams();
			pImgGrid.setLayoutParams(pSurfaceLp);
			pImgGrid.setVisibility(View.VISIBLE);
		}
		else {
			pImgGrid.setVisibility(View.INVISIBLE);
		}
		
		// Defaults to the 5 second timer, which is why the 5 second button starts selected.
		_ftimerInterval = 5*1000;
		_fCurrentInterval = _ftimerInterval;
		
		_pBtnTimer5.setSelected(true);
		
		ImageButton btnOptionHide = (ImageButton)findViewById(R.id.btnHideOption);
		btnOptionHide.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(_bTimerMenuOpen)
				{
					timerPadOnOff(false);
				}
				else
				{
					timerPadOnOff(true);
				}	
			}
			
		});
		
		//Load banner ads
		LinearLayout layout = (LinearLayout)findViewById(R.id.camera_banner_container);
		// The banner is only requested when ads haven't been removed; otherwise the AdView in the
		// layout is left empty.
		if(DataManager.sharedManager().isAdsRemoved() == false)
		{
			AdView adView = (AdView)findViewById(R.id.camera_adView);
			
			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder()
				.build();
			
			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}
		
		_viewTakenCnt = (RelativeLayout)findViewById(R.id.viewTakenCnt);
		
		// for app indexing API
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
	
	@Override
	protected void onDestroy() 
	{
		{
			// Releases resources held by the view tree under the content root before the activity
			// goes away, then requests a collection.
			View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			DataManager.unBindResources(rootView);
			System.gc();
		}	
		super.onDestroy();
	}
	
	
	/**
	 * Centres the mark on the touch point, shrinks it from twice its size while fading it in, then
	 * fades it out after a delay loop.
	 */
	private void showFocusMark(int nX, int nY)
	{
		_FocusMarkDelayTime = 5*1000;
		
		_FocusMark.setVisibility(View.VISIBLE);	
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_FocusMark.getLayoutParams();

		// The margins are the touch point minus half the mark's size, so the mark's centre sits
		// under the finger.
		lp.leftMargin = nX -lp.width/2;
		lp.topMargin = nY -lp.height/2;
		
		_FocusMark.setLayoutParams(lp);
				
		 AnimationSet set = new AnimationSet(true);

		 Animation ScaleAni = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f);
         ScaleAni.setDuration(200);
         set.addAnimation(ScaleAni);

         Animation alphaAni = new AlphaAnimation(0, 1);
         alphaAni.setDuration(100);
         set.addAnimation(alphaAni);
     
         _FocusMark.startAnimation(set);
         
         // The handler re-posts itself with no delay until the counter drops below 0, about 5000
         // messages, then fades the mark out over 500 ms. A new tap resets the shared counter, and
         // every running handler lowers the same field.
         Handler h = new Handler()
        {
     	   @Override
     	public void handleMessage(Message msg)
     	   {
     		   _FocusMarkDelayTime--;
     		   if( _FocusMarkDelayTime < 0 )
     		   {
     		        Animation alphaAni = new AlphaAnimation(1, 0);
     	            // With fill-after the mark stays transparent until the end listener hides it.
     	            alphaAni.setFillAfter(true);
     	            alphaAni.setDuration(500);
     	            alphaAni.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							_FocusMark.setVisibility(View.INVISIBLE);		
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation) {}
     	            	
     	            });	
     		   
     	            _FocusMark.startAnimation(alphaAni);

     		   }
     		   else
     		   {
     			   sendEmptyMessage(0);
     		   }
     	   }
        };
        h.sendEmptyMessage(0);
	}

	/**
	 * Hides all three guide views, then shows at most the one for the mode and records it. NONE
	 * and FULL show none.
	 */
	private void setGuideMode(E_CAMERA_VIEW_GUIDE_MODE a_eMode)
	{
		_guide_Shot.setVisibility(View.INVISIBLE);
		_guide_Orientation.setVisibility(View.INVISIBLE);
		_guide_Fit.setVisibility(View.INVISIBLE);
		
		switch(a_eMode)
		{
		case	E_CAMERA_VIEW_GUIDE_MODE_NONE :
			_eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_NONE;
			break;
		case E_CAMERA_VIEW_GUIDE_MODE_SHOT :
			_guide_Shot.setVisibility(View.VISIBLE);
			_eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_SHOT;
			break;
		case E_CAMERA_VIEW_GUIDE_MODE_ORIENTATION : 
			_guide_Orientation.setVisibility(View.VISIBLE);			
			_eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_ORIENTATION;
			break;
		case E_CAMERA_VIEW_GUIDE_MODE_FULL :			
			_eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_FULL;
			break;
		case E_CAMERA_VIEW_GUIDE_MODE_FIT :
 
			RelativeLayout.LayoutParams guideFit = (RelativeLayout.LayoutParams)_guide_Fit.getLayoutParams();
			
			ImageView iv = (ImageView)findViewById(R.id.imageIconBase);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
			// The fit guide is placed right above the icon base: its margin plus its height.
			guideFit.bottomMargin = lp.bottomMargin + iv.getHeight();
			_guide_Fit.setLayoutParams(guideFit);
			_guide_Fit.setVisibility(View.VISIBLE);
			_eCurGuideMode = E_CAMERA_VIEW_GUIDE_MODE.E_CAMERA_VIEW_GUIDE_MODE_FIT;
			break;	
		}
	}
	// initialize UI buttons.
	public void setButtons()
	{
		 _pBtnTakeBase = ((CCScaleButton)findViewById(R.id.btnCameraShootNormal));
		_pBtnTakeBase.setOnClickListener(mButtonListener);
		
		_pBtnNext = ((CCScaleButton)findViewById(R.id.btnCameraNext));
		_pBtnNext.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Leaving during a countdown cancels pending ticks first, so no shot fires after
				// this activity finishes.
				if(_nCurTakeMode == ENUMER.TAKE_TIMER)
				{
					_pTimerHandler.removeMessages(ENUMER.MSG_TIMER);
					
					_viewCountDown.setVisibility(View.INVISIBLE);
					showTimerStopButton(false);
					
				}
				
				 clearOverlay();
				 // Prepares the resized bitmaps for MaskView in DataManager; the overlay bitmap is
				 // recycled just before.
				 _pData.makeBitmapResized();
				 Intent intent = new Intent(CameraView.this, MaskView.class);
				 startActivity(intent);
				 System.gc();
				 finish();
			}
		});
		_pBtnNext.setEnabled(false);
		_pBtnNext.setAlpha(0.3f);
		
	
		
		CCScaleButton btnRetake = (CCScaleButton)findViewById(R.id.btnCameraRetake);
		btnRetake.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				// Only one confirmation popup at a time; a tap while one is showing does nothing.
				if( _popup == null )
				{
					_popup = new PopupDialog(CameraView.this);
					
					_popup.setText(getResources().getString(R.string.RETAKE_POPUP_TEXT)	, 
							getResources().getString(R.string.RETAKE_POPUP_TITLE));
					_popup.setListener(new PopupDialogListener(){

						@Override
						public void onYesBtnClicked(View a_oSender) {
							// Yes also stops any running countdown before the set is cleared and
							// the screen returns to MainActivity.
							_pTimerHandler.removeMessages(ENUMER.MSG_TIMER);
							_viewCountDown.setVisibility(View.INVISIBLE);
							showTimerStopButton(false);
							
							releaseResources();
							showTakenIcon(0);
							Intent intent = new Intent(CameraView.this, MainActivity.class);
							startActivity(intent);
							finish();
						}

			

						@Override
						public void onNoBtnClicked(View a_oSender) {
							CameraView.this._popup.dismiss();
							CameraView.this._popup = null;
							
						}
						
					});
					
					RelativeLayout l = (RelativeLayout)findViewById(R.id.cameraView);					
					l.addView(_popup);
				}
			}
		});
		
		
		_pBtnFront = (CCScaleButton)findViewById(R.id.btnCameraFront);
		_pBtnFront.setVisibility(View.VISIBLE);
		_bSupportFrontCam = checkFrontCamera();
		// Without a front camera the button gets no listener and is hidden below.
		_pBtnFront.setEnabled(_bSupportFrontCam);
		
		if(_bSupportFrontCam)
		{
			_pBtnFront.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					try {
						rotateCamera();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(CameraView.this, "Cannot start the camera preview", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else
		{
			_pBtnFront.setVisibility(View.INVISIBLE);
		}
	
		_pBtnFlash = ((ImageButton)findViewById(R.id.btnFlashOn));	
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			_bSurpportFlash = true;

			// A selected flash button means the flash is off: the state starts as FLASH_OFF, and
			// btnFlashClicked deselects it when switching on.
			_pBtnFlash.setTag(0);
			_pBtnFlash.setSelected(true);
			_pBtnFlash.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
							btnFlashClicked(v);	
				}
			});	
		}
		else
		{
			Log.e(TAG, "no flashs");
			_bSurpportFlash = false;
			_pBtnFlash.setVisibility(View.INVISIBLE);
		}
		
		_pBtnOption  = ((CCScaleButton)findViewById(R.id.btnCameraOption));
		_pBtnOption.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets the touch go on to the click listener below.
				return false;
			}
			
		});
		_pBtnOption.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				// Each tap switches between normal and timer mode and opens or closes the option
				// pad, so the pad is open exactly in timer mode.
				if(_nCurTakeMode == ENUMER.TAKE_NORMAL)
				{
					_nCurTakeMode = ENUMER.TAKE_TIMER;
				}
				else
				{
					_nCurTakeMode = ENUMER.TAKE_NORMAL;
				}
				optionPadToggle();
			}
		});
		
		
		setTakeButton(_nCurTakeMode);
		
		_pBtnTimerStop  = ((CCImageButton)findViewById(R.id.cameraview_TimerStop));
		_pBtnTimerStop.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				if(_nCurTakeMode == ENUMER.TAKE_TIMER )
				{
					_pTimerHandler.removeMessages(ENUMER.MSG_TIMER);
					
					_viewCountDown.setVisibility(View.INVISIBLE);
					showTimerStopButton(false);
				}
			}
		});
		
		
		_pBtnTimer5  = ((CCScaleButton)findViewById(R.id.btnTimer5));
		// Each timer button sets the delay in milliseconds and resets the countdown, then becomes
		// the only selected one.
		_pBtnTimer5.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 _ftimerInterval = 5*1000;
				 _fCurrentInterval = _ftimerInterval;
				timerbuttonSelected((CCScaleButton)v);
			}
		});
		
		_pBtnTimer10  = ((CCScaleButton)findViewById(R.id.btnTimer10));
		_pBtnTimer10.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 _ftimerInterval = 10*1000;
				 _fCurrentInterval = _ftimerInterval;
				timerbuttonSelected((CCScaleButton)v);
			}
		});
		
		_pBtnTimer15  = ((CCScaleButton)findViewById(R.id.btnTimer15));
		_pBtnTimer15.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 _ftimerInterval = 15*1000;
				 _fCurrentInterval = _ftimerInterval;
				timerbuttonSelected((CCScaleButton)v);
			}
		});
		
		_pBtnTimer30  = ((CCScaleButton)findViewById(R.id.btnTimer30));
		_pBtnTimer30.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 _ftimerInterval = 30*1000;
				 _fCurrentInterval = _ftimerInterval;
				timerbuttonSelected((CCScaleButton)v);
			}
		});
		
		_pBtnTimer60  = ((CCScaleButton)findViewById(R.id.btnTimer60));
		_pBtnTimer60.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 _ftimerInterval = 60*1000;
				 _fCurrentInterval = _ftimerInterval;
				timerbuttonSelected((CCScaleButton)v);
			}
		});
		
				
		_viewCountDown = (RelativeLayout)findViewById(R.id.viewTimerCount);
		_ptxtTimerRemain = (CCTextView)findViewById(R.id.txtTimerRemain);
		_viewCountDown.setVisibility(View.INVISIBLE);
		
		// Counts down once per second with a tick sound and takes a picture at zero.
		_pTimerHandler = new Handler(){		
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				_fCurrentInterval -= 1000;
				// After a shot the count view is hidden, so the next tick with time left shows it
				// and the stop button again.
				if((_viewCountDown.getVisibility() == View.INVISIBLE) 
						&& (_fCurrentInterval > 0))
				{
					_viewCountDown.setVisibility(View.VISIBLE);
					showTimerStopButton(true);
				}
				
				// The last second plays the focus sound, the shot tick plays nothing, and every
				// other tick plays the timer sound.
				if((int)(_fCurrentInterval) == 1000)
				{
						if( DataManager.sharedManager().isSoundOn() )
							_pSnd.playSoundAtIdx(getApplicationContext(), ENUMER.SND_TAG_FOCUS);
				}
				else if((int)(_fCurrentInterval) == 0) // zero seconds left
				{
					_viewCountDown.setVisibility(View.INVISIBLE);
					showTimerStopButton(false);
					
					Log.i("CameraView", "Take["+_nTimerTakenCnt+"]");
					_nTimerTakenCnt++; 
					
					// The shot is counted before its JPEG arrives, so failed captures still use up
					// one of the MAX_PHOTO slots.
					performTakePicture();
					
					_fCurrentInterval = _ftimerInterval;

					if(PVSettings.B_GOOGLE_ANALYTICS_ON)
						EasyTracker.getTracker().sendEvent("camera_action", "timer", "timer_sec_"+(int)(_ftimerInterval/1000), (long)0);
				}
				else
				{
					if( DataManager.sharedManager().isSoundOn() )
						_pSnd.playSoundAtIdx(getApplicationContext(), ENUMER.SND_TAG_TIMER);
				}
				
				Log.i("CameraView", 
						"Timer["+_nTimerTakenCnt+"] InterVal [ " +_fCurrentInterval+"]");
				
				// Shows whole seconds. Right after a shot this already shows the full delay again.
				_ptxtTimerRemain.setText(""+ (int)(_fCurrentInterval)/1000) ;
				if(_nTimerTakenCnt < DataManager.MAX_PHOTO)
				{
					sendEmptyMessageDelayed(ENUMER.MSG_TIMER, 1000);
				}
				else
				{
					// Once the limit is reached the loop stops re-posting and the counter is reset
					// for the next run.
					_nTimerTakenCnt = 0;
				}
			}
			
		};
	}
	


	/**
	 * Switches between the two flash states, updates the button's selected look, and pushes the
	 * new state to the camera.
	 */
	public void btnFlashClicked(View v){
		switch(_nCurFlashState)
		{
		case ENUMER.FLASH_ON:		
			if(_bSurpportFlash)
				_pBtnFlash.setSelected(true);

			_nCurFlashState =  ENUMER.FLASH_OFF;
			break;
		case ENUMER.FLASH_OFF:
			if(_bSurpportFlash)
				_pBtnFlash.setSelected(false);

			_nCurFlashState = ENUMER.FLASH_ON;
			break;
		}
		changeFlashMode(_nCurFlashState);
	}
	
	
	/**
	 * Does nothing without flash support or an open camera. A mode other than the two states still
	 * writes back the unchanged parameters.
	 */
	public void changeFlashMode(int mode)
	{
		if(_bSurpportFlash && mCamera != null){
			Camera.Parameters p = mCamera.getParameters();
		
			switch(mode)
			{
				case ENUMER.FLASH_OFF:
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);		// Flash off
					break;
				case ENUMER.FLASH_ON:
					p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					break;				
			}
			mCamera.setParameters(p);
		}
	}
	
	public void flashViewOnOff(boolean on)
	{
	}
	
	
	public void setFlashButtons(int selItem)
	{
		_nCurFlashState = selItem;

	}
	


	/**
	 * Only works once a camera and holder exist. It releases the camera, flips the facing, opens
	 * the other camera and redoes the full setup, throwing IOException when the surface can't be
	 * attached.
	 */
	public void rotateCamera() throws IOException
	{
		if(_holder != null && mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			
			_bCurCameraFront = !_bCurCameraFront;
			
			if(_bCurCameraFront == true)
			{
				if(_bSurpportFlash)
					_pBtnFlash.setVisibility(View.INVISIBLE);

				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				int camIdx;
				
				// Searches every camera index for a front-facing one. If opening it fails, it goes
				// back to the default camera and the flag is reset, so the facing stays accurate.
				for( camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++)
				{
					Camera.getCameraInfo(camIdx, cameraInfo);
					
					if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						try{
							mCamera = Camera.open(camIdx);
						}
						catch(RuntimeException e)
						{
							_bCurCameraFront = false;
							mCamera = Camera.open();
							
							Log.i("Camera failed to open: ",e.getLocalizedMessage());
						}
					}
				}
			}
			else
			{
				mCamera = Camera.open();
				
				if(_bSurpportFlash)
					_pBtnFlash.setVisibility(View.VISIBLE);
			}

			// The core is told which camera is active before the new camera is set up and started.
			_pData.cccore.setCameraFacing(_bCurCameraFront);
			setValidPreviewSize();
			mCamera.setPreviewDisplay(_holder);
			mCamera.startPreview();
		}
	}
	
	/**
	 * CameraInfo and getNumberOfCameras need API level 9, so older platforms always report no
	 * front camera.
	 */
	@SuppressLint("NewApi") public boolean checkFrontCamera()
	{
		boolean result = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			int camIdx;
			
			for( camIdx = 0; camIdx < cameraCount; camIdx++)
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					Log.d(TAG, "Support front camera");
					return true;
				}
			}
		}
		Log.d(TAG, "Cannot support front camera");
		return result;
	}
	
	private void optionPadToggle()
	{
		if(_bOptionMenuOpen)
		{
			optionPadOnOff(false, true);
		}
		else
		{
			optionPadOnOff(true, true);
		}
	}
	
	/**
	 * Slides the option pad up above the bottom bar or tucks it behind it, moving the taken-count
	 * view and fit guide along. Repeated calls with the same state return at once.
	 */
	private void optionPadOnOff(boolean on, boolean anim)
	{	
		if(_bOptionMenuOpen == on)
		{
			return;
		}
	
		_bOptionMenuOpen = on;
		
		RelativeLayout pOptionView = (RelativeLayout)findViewById(R.id.viewOptionContainer);
	
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pOptionView.getLayoutParams();
		
		RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)findViewById(R.id.cameraViewBottom).getLayoutParams(); 		
		TranslateAnimation pAnimation  ;
		TranslateAnimation pAnimation2  ;

		RelativeLayout.LayoutParams  lGuide = (RelativeLayout.LayoutParams)_guide_Fit.getLayoutParams();		
		ImageView iconBase = (ImageView)findViewById(R.id.imageIconBase);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)iconBase.getLayoutParams();	
					
		long fAnimationDuration = 200;
		
		if(on == true)
		{	
			// Opening the option pad opens the timer pad too, so timerPadOnOff later folds it to
			// its strip.
			_bTimerMenuOpen = true;
			
			RelativeLayout baseBottom = (RelativeLayout)findViewById(R.id.cameraViewBottom);

			if(_guide_Fit != null && _guide_Fit.getVisibility() == View.VISIBLE)
			{	
				lGuide.bottomMargin = lp2.bottomMargin +  baseBottom.getHeight();
				_guide_Fit.setLayoutParams(lGuide);
			}		
			
			// A bottom margin equal to the bottom bar's height puts the pad just above the bar.
			lp.bottomMargin = lpBottom.height;
			
			pOptionView.setLayoutParams(lp);
			
			// resize the helper view.
			RelativeLayout.LayoutParams lpTakeCnt = (RelativeLayout.LayoutParams)_viewTakenCnt.getLayoutParams();
			// The taken-count view sits 5 dp above the pad.
			lpTakeCnt.bottomMargin= pOptionView.getHeight() + (int)DataManager.dpToPx(5, getResources());
			_viewTakenCnt.setLayoutParams(lpTakeCnt);

			if( anim == true)
			{
				// The animation starts one pad height lower and ends at its new spot, so the pad
				// looks like it rises from the bar.
				pAnimation  = new TranslateAnimation(0,0, pOptionView.getHeight() ,0 );
				pAnimation.setDuration(fAnimationDuration);
				pAnimation.setFillAfter(true);				
				pAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				pOptionView.setAnimation(pAnimation);
			
				pAnimation2  = new TranslateAnimation(0,0, pOptionView.getHeight() ,0);
				pAnimation2.setDuration(fAnimationDuration);
				pAnimation2.setFillAfter(true);						
				pAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
				_viewTakenCnt.setAnimation(pAnimation2);
			}
						
			_pBtnOption.setImageResource(R.drawable.cc_btn_shoot_small);	
			_pBtnTakeBase.setImageResource(R.drawable.cc_btn_timer_violet);
			
			ImageView imgArrow = (ImageView)findViewById(R.id.imgOptionArrow);
			imgArrow.setImageResource(R.drawable.cc_icon_timer_arrow);
			
		}
		else
		{
			// A margin of bar height minus pad height moves the pad down by its own height, tucked
			// behind the bottom bar.
			lp.bottomMargin = lpBottom.height -  pOptionView.getHeight();
			
			pOptionView.setLayoutParams(lp);
			
			// resize the helper view.
			RelativeLayout.LayoutParams lpTakeCnt = (RelativeLayout.LayoutParams)_viewTakenCnt.getLayoutParams();
			lpTakeCnt.bottomMargin= (int)DataManager.dpToPx(5, getResources());
			_viewTakenCnt.setLayoutParams(lpTakeCnt);
			
			if( anim == true)
			{
			float animHeight = -pOptionView.getHeight() ;
			// When only the hide-button strip was showing, the animation covers the strip's
			// height, not the whole pad.
			if(_bTimerMenuOpen == false)
			{
				animHeight = -(((ImageButton)findViewById(R.id.btnHideOption)).getHeight());
			}
			pAnimation  = new TranslateAnimation(0,0,animHeight,0);
			pAnimation.setDuration(fAnimationDuration);
			pAnimation.setFillAfter(true);
			pAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			pOptionView.setAnimation(pAnimation);
			
			pAnimation2  = new TranslateAnimation(0,0, animHeight,0);
			pAnimation2.setDuration(fAnimationDuration);
			pAnimation2.setFillAfter(true);	
			pAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
			_viewTakenCnt.setAnimation(pAnimation2);
			}	
			
			if(_guide_Fit != null && _guide_Fit.getVisibility() == View.VISIBLE)
			{	
				lGuide.bottomMargin = lp2.bottomMargin +  iconBase.getHeight();	
				_guide_Fit.setLayoutParams(lGuide);
			}
			
			_pBtnOption.setImageResource(R.drawable.cc_btn_timer);	
			_pBtnTakeBase.setImageResource(R.drawable.cc_icon_shoot_small);  
		}	
	}
	
	
	/**
	 * Folds the open pad down until only the hide-button strip shows, or unfolds it, and swaps the
	 * arrow icon to match.
	 */
	private void timerPadOnOff(boolean on)
	{
		if(_bTimerMenuOpen == on)
		{
			return;
		}
		
		_bTimerMenuOpen = on;
		
		ImageButton btnHide = (ImageButton)findViewById(R.id.btnHideOption);		
		RelativeLayout pOptionView = (RelativeLayout)findViewById(R.id.viewOptionContainer);
		long fAnimationDuration = 200;

		RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)findViewById(R.id.cameraViewBottom).getLayoutParams(); 
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pOptionView.getLayoutParams();
		
		ImageView imgArrow = (ImageView)findViewById(R.id.imgOptionArrow);
		

		RelativeLayout.LayoutParams lpTakeCnt = (RelativeLayout.LayoutParams)_viewTakenCnt.getLayoutParams();
		
		// The distance moved between the two states: the pad's height minus the strip that stays
		// visible.
		float animHeight = pOptionView.getHeight() - btnHide.getHeight() ;
		
		
		if(on == true)
		{
			lp.bottomMargin = lpBottom.height;			
			pOptionView.setLayoutParams(lp);
			
			lpTakeCnt.bottomMargin= pOptionView.getHeight() + (int)DataManager.dpToPx(5, getResources());
			_viewTakenCnt.setLayoutParams(lpTakeCnt);
			if( true)
			{
				TranslateAnimation pAnimation  = new TranslateAnimation(0,0,animHeight,0);
				pAnimation.setDuration(fAnimationDuration);
				pAnimation.setFillAfter(true);
				pAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				pOptionView.setAnimation(pAnimation);
				
				TranslateAnimation pAnimation2  = new TranslateAnimation(0,0,animHeight,0);
				pAnimation2.setDuration(fAnimationDuration);
				pAnimation2.setFillAfter(true);							
				pAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
				_viewTakenCnt.setAnimation(pAnimation2);	
				
				
				imgArrow.setImageResource(R.drawable.cc_icon_timer_arrow);
			}
		}
		else
		{
			// With bar 200, pad 300 and hide button 60, the margin is -40, so the pad's top sits
			// 260 above the bottom and 60 px shows above the bar.
			lp.bottomMargin = lpBottom.height -  pOptionView.getHeight() + btnHide.getHeight();
			pOptionView.setLayoutParams(lp);
			
			lpTakeCnt.bottomMargin= btnHide.getHeight() + (int)DataManager.dpToPx(5, getResources());
			_viewTakenCnt.setLayoutParams(lpTakeCnt);
			
			if( true)
			{
				TranslateAnimation pAnimation  = new TranslateAnimation(0,0, -animHeight ,0);
				pAnimation.setDuration(fAnimationDuration);
				pAnimation.setFillAfter(true);
				pAnimation.setInterpolator(new AccelerateDecelerateInterpolator());			
				pOptionView.setAnimation(pAnimation);
				
				TranslateAnimation pAnimation2  = new TranslateAnimation(0,0, -animHeight ,0);
				pAnimation2.setDuration(fAnimationDuration);
				pAnimation2.setFillAfter(true);				
				pAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
				_viewTakenCnt.setAnimation(pAnimation2);
				
				imgArrow.setImageResource(R.drawable.cc_icon_timer_arrow_up);
			}
		}
	}

	/**
	 * Compares references, so the button passed in stays selected and the other four are cleared.
	 */
	private void timerbuttonSelected(CCScaleButton btn)
	{
		if( _pBtnTimer5 != btn )
		{
			_pBtnTimer5.setSelected(false);
		}
		
		if( _pBtnTimer10 != btn )
		{
			_pBtnTimer10.setSelected(false);
		}

		if( _pBtnTimer15 != btn )
		{
			_pBtnTimer15.setSelected(false);
		}
		
		if( _pBtnTimer30 != btn )
		{
			_pBtnTimer30.setSelected(false);
		}		
		
		if( _pBtnTimer60 != btn )
		{
			_pBtnTimer60.setSelected(false);
		}	
		
		btn.setSelected(true);
	}  

	
	/**
	 * Only stores the mode; the option button's listener switches it later.
	 */
	public void setTakeButton(int mode)
	{
		_nCurTakeMode = mode;
	} 
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Pausing cancels pending ticks and restores the buttons, so no timed shot fires while the
	 * activity is in the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		_pTimerHandler.removeMessages(ENUMER.MSG_TIMER);
		_viewCountDown.setVisibility(View.INVISIBLE);
		showTimerStopButton(false);	
	}
}
