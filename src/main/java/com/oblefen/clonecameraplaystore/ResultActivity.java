/*
 * Shows the finished result image and lets the user edit, share or discard it. onCreate calls
 * initialize, which loads the result bitmap from DataManager, wires the navigation bar and the
 * container's touch listener, and fits the image view after the first layout pass. Navigation bar
 * clicks drive the flow: setEditMode swaps the original view for an EdittingImageView and stores
 * the pre-edit bitmap in the cccore backup, which the cancel button restores from and the done
 * button bypasses. While a text box is set, touches on the container are forwarded to it as drag,
 * pinch and rotation events. SaveImagefile writes a PNG to external storage.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.oblefen.clonecameraplaystore.PVCCCore.E_CCCORE_BACKUP;
import com.oblefen.clonecameraplaystore.PVProgress.PVProgressInterface;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_MODE;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_NAVIGATION_BAR_BTN;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;
import com.oblefen.clonecameraplaystore.popup.PopupDialog;
import com.oblefen.clonecameraplaystore.popup.PopupDialogListener;
import com.oblefen.clonecameraplaystore.settings.PVSettings;
import com.oblefen.clonecameraplaystore.toolbar.ShareMenu;
import com.oblefen.clonecameraplaystore.toolbar.Share_TextNImage;
import com.oblefen.clonecameraplaystore.toolbar.SubPopup;
import com.oblefen.clonecameraplaystore.toolbar.SubToolbar;
import com.oblefen.clonecameraplaystore.toolbar.TextBox;
import com.oblefen.clonecameraplaystore.toolbar.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public class ResultActivity extends Activity implements NavigationBarListener, OnTouchListener,
														PVProgressInterface,
														MediaScannerConnectionClient {
	public enum E_SAVE_MSG
	{
		E_SAVE_MSG_SUCCESS,
		E_SAVE_MSG_FAIL
	};
	/**
	 * WIDTH scales the image to the fitting area's width and HEIGHT to its height; AUTO takes the
	 * smaller of the two scales so the whole image fits inside the area.
	 */
	public enum E_FIT_MODE
	{
		E_FIT_MODE_WIDTH,
		E_FIT_MODE_HEIGHT,
		E_FIT_MODE_AUTO
	};
	/**
	 * Heights in dp, turned into pixels with DataManager.dpToPx when the free area between the
	 * navigation bar and the toolbar is measured.
	 */
	public final int DP_NAVIGATION_HEIGHT							= 46;
	public final int DP_TOOLBAR_HEIGHT								= 57;
	public final int DP_SUBTOOLBAR_HEIGHT							= 57;
	public final int DP_SUBTOOLBAR_MARGIN_BOTTOM				= 60;
	
	/**
	 * Applied in raw pixels, not dp, to each side of the fitting area; a 720 px wide navigation
	 * bar gives left 25 and right 695.
	 */
	static final int FITTING_AREA_MARGIN										= 25;
	
	private DataManager _pData = DataManager.sharedManager();
	
	TouchImageView _ImageViewOriginal						= null;
	public EdittingImageView _ImageViewEditing				= null;
	NavigationBar _Navibar									= null;
	public Toolbar _Toolbar									= null;
	public FrameLayout _container							= null;
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * onTouch only ever sets NONE or ZOOM; while ZOOM holds, move events go to pinch and rotation
	 * handling instead of onTouchMove.
	 */
	int mode = NONE;
	int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
	float oldDist = 1.f, newDist = 1.f;
	
	public TextBox _textBox									= null;
	
	// for share menu
	ImageButton _btn_Share									= null;
	ShareMenu _shareMenu									= null;
	
	PopupDialog _popup										= null;
	/**
	 * Set true in onCreate and back to false in onStart, which the lifecycle runs right after, so
	 * it is true only between those two callbacks.
	 */
	boolean _isFirstInitialize;
	
	@Override
	public void onStart() {
	    super.onStart();
	    _isFirstInitialize = false;
	    if(PVSettings.B_GOOGLE_ANALYTICS_ON) EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(PVSettings.B_GOOGLE_ANALYTICS_ON) EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_isFirstInitialize = true;
		setContentView(R.layout.result_activity);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		initialize();
	}
	
	/**
	 * Valid only while the original view holds a BitmapDrawable; releaseResources clears that
	 * bitmap.
	 */
	public Bitmap getResultBitmapImage()
	{
		return ((BitmapDrawable)_ImageViewOriginal.getDrawable()).getBitmap();
	}
	
	protected void initialize(){
		// Stored in a static field so other classes can reach this activity through DataManager.
		DataManager._resultActivity = this;
		_ImageViewOriginal = (TouchImageView)findViewById(R.id.result_originalImage);
		_ImageViewOriginal.setImageBitmap(_pData.getResultImage());
		
		_Navibar = (NavigationBar)findViewById(R.id.view_navigationbar);
		_Navibar.setMode(E_MODE.E_MODE_RESULT_NORMAL);
		_Navibar.addObserver(this);
		
		_Toolbar = (Toolbar)findViewById(R.id.result_toolbar);
		_container = (FrameLayout)findViewById(R.id.result_container);
		_container.setOnTouchListener(this);
		
		_Toolbar.show();
		// Fitting needs the measured sizes of the navigation bar and container, which are zero
		// before the first layout. The listener removes itself so that later layouts, such as
		// those after entering edit mode, do not refit the original view.
		_ImageViewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
            	ResultActivity.this.adjustOriginalViewSize(E_FIT_MODE.E_FIT_MODE_AUTO);
                
            	ResultActivity.this._ImageViewOriginal.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }); 
	}
	
	@Override
	public void onBackPressed()
	{
		// Any open Share_TextNImage popup is dismissed first, whatever branch runs below.
		for(int i = 0; i < _container.getChildCount(); i++)
		{
			View v = _container.getChildAt(i);
			if(v instanceof Share_TextNImage)
			{
				((SubPopup)v).dismiss();
			}
		}
		
		// One back press does one thing, in this order: remove a visible share menu, close an open
		// popup, ask for confirmation when not editing, or act like the navigation bar's left
		// button while editing.
		if(_shareMenu != null && _shareMenu.getParent() != null)
		{
			_container.removeView(_shareMenu);
		}
		else if(_popup != null)
		{
			_popup.dismiss();
			_popup = null;
		}
		else if(_ImageViewEditing == null)
		{
			// The confirmation popup fills the container; yes releases the result bitmap, opens
			// MaskView and finishes this activity so back does not return here.
			_popup = new PopupDialog(this);			
			_popup.setText(getResources().getString(R.string.RESULT_BACK_TEXT), getResources().getString(R.string.RESULT_BACK_TITLE));
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			_container.addView(_popup, lp);
			_popup.setListener(new PopupDialogListener()
			{
				@Override
				public void onYesBtnClicked(View a_oSender)
				{
					// restart mask view
					releaseResources();
					
					Intent intent = new Intent(ResultActivity.this, MaskView.class);
					startActivity(intent);
					finish();
				}
				@Override
				public void onNoBtnClicked(View a_oSender)
				{
					_popup.dismiss();
					_popup = null;
				}
			});
		}
		else
		{
			NavigationBar.getInstance().performLeftButton();
		}
	}
	/**
	 * The view's bitmap is detached before DataManager's copy is cleared. This runs on both
	 * confirmation paths and again in onDestroy.
	 */
	private void releaseResources()
	{
		_ImageViewOriginal.setImageBitmap(null);
		_pData.clearResultImage();
		System.gc();
	}
	@Override
	protected void onDestroy()
	{
		releaseResources();
		
		NavigationBar navigation = (NavigationBar)findViewById(R.id.view_navigationbar);
		navigation.removeObserver(this);
		
		// Both cccore backups are dropped so the stored bitmaps do not outlive this screen.
		DataManager.sharedManager().cccore.setBackupImage(null, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL);
		DataManager.sharedManager().cccore.setBackupImage(null, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
		
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		DataManager.unBindResources(rootView);
		System.gc();
		super.onDestroy();
	}
	
	// implementation of NavigationBarListener
	@Override
	public boolean onNavigationBtnClicked(E_NAVIGATION_BAR_BTN a_eButton)
	{
		switch (a_eButton) {
		case E_NAVIGATION_BAR_BTN_EDIT: {
			// The share menu is built once and reused; each press adds it to the container again,
			// and onBackPressed removes it while it has a parent.
			if (_shareMenu == null) {
				if(PVSettings.B_GOOGLE_ANALYTICS_ON) EasyTracker.getTracker().sendEvent("result_action", "share", "share", 0L);
				_shareMenu = new ShareMenu(this);
			}
			_container.addView(_shareMenu);
		}
			break;
		case E_NAVIGATION_BAR_BTN_CANCEL:
		{
			// cancel button operation
			BitmapDrawable edittingBmp = (BitmapDrawable) _ImageViewEditing.getDrawable();
			if(edittingBmp != null)
			{
				_ImageViewEditing.setImageBitmap(null);
				edittingBmp.getBitmap().recycle();
			}
			
			PVCCCore ccCore = DataManager.sharedManager().cccore;
			// The backup was stored by setEditMode when editing began; its size is read first so a
			// bitmap of matching dimensions can receive the copy.
			Point oSize = ccCore.getBackupSize(E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL);
			Bitmap oNewBitmap = Bitmap.createBitmap(oSize.x, oSize.y, Bitmap.Config.ARGB_8888);
			ccCore.getBackupImage(oNewBitmap, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL);
			
			_ImageViewOriginal.setImageBitmap(oNewBitmap);
			
			setEditMode(false);
		}
			break;
		case E_NAVIGATION_BAR_BTN_DONE:
		{
			if(_ImageViewEditing._filterName != null && PVSettings.B_GOOGLE_ANALYTICS_ON)
			{
				EasyTracker.getTracker().sendEvent("result_action", "done", "sub_tool_filter"+_ImageViewEditing._filterName, 0L);
			}
			// Without a crop rect, the edited bitmap is handed to the original view as is.
			Bitmap oEdittedBmp = ((BitmapDrawable)_ImageViewEditing.getDrawable()).getBitmap();
			Bitmap oBmp = oEdittedBmp;
			Rect oCropRect = _ImageViewEditing.getCropRect();
			// With a crop rect, only that region is copied out: a rect from (10,20) to (110,220)
			// yields a 100x200 bitmap. The full-size edited bitmap is then detached and recycled.
			if(oCropRect != null)
			{
				oBmp = Bitmap.createBitmap(
						oEdittedBmp,
						oCropRect.left,
						oCropRect.top,
						oCropRect.width(),
						oCropRect.height(),
						null, false);
				
				_ImageViewEditing.setImageBitmap(null);
				oEdittedBmp.recycle();
			}
			_ImageViewOriginal.setImageBitmap(oBmp);
			
			setEditMode(false);
		}
			break;
		case E_NAVIGATION_BAR_BTN_BACK:
		{
			
			// Same popup pattern as onBackPressed, but yes restarts MainActivity instead of
			// MaskView.
			_popup = new PopupDialog(this);			
			_popup.setText(getResources().getString(R.string.RETAKE_POPUP_TEXT), getResources().getString(R.string.RETAKE_POPUP_TITLE));
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			_container.addView(_popup, lp);
			_popup.setListener(new PopupDialogListener()
			{
				@Override
				public void onYesBtnClicked(View a_oSender)
				{
					// restart camera
					releaseResources();
					
					Intent intent = new Intent(ResultActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				@Override
				public void onNoBtnClicked(View a_oSender)
				{
					_popup.dismiss();
					_popup = null;
				}
			});
		}
			break;
		default:
			break;
		}
		// Every case falls through to false.
		return false;
	}
	/**
	 * Errors are returned rather than thrown, and null means the file was written. The name is the
	 * local time as year, month, day, hour, minute and second; Calendar.MONTH is zero-based, hence
	 * the +1. Two saves within the same second target the same file name.
	 */
	public Exception SaveImagefile(Bitmap a_Bitmap)
	{
	     Calendar c = Calendar.getInstance();

	     File DirPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloneCamera/");
	     File filePath =
	    		new File(DirPath, 
	                     String.format(Locale.US, "%04d%02d%02d%02d%02d%02d.png",
	                     c.get(Calendar.YEAR),
	                     c.get(Calendar.MONTH) + 1,
	                     c.get(Calendar.DATE),
	                     c.get(Calendar.HOUR_OF_DAY),
	                     c.get(Calendar.MINUTE),
	                     c.get(Calendar.SECOND)));
	     
	     OutputStream out = null;
	     try{
	        // mkdir creates only the last directory level and returns false, without throwing,
	        // when it already exists.
	        DirPath.mkdir();
	        filePath.createNewFile();  
	        out = new FileOutputStream(filePath);

	        // A false from compress becomes a returned IOException; the finally block still closes
	        // the stream.
	        if(!a_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return new IOException("PNG compression failed");

	     } catch(Exception e) {
	    	 return e;
	     }finally{
	    	 try{
	    		 if(out != null) out.close();
	    	 }catch(IOException ioe)
	    	 {
	    		 // A return here replaces any value returned from the try or catch block.
	    		 return ioe;
	    	 }
	     }
		 return null;
	}
	
	MediaScannerConnection _mediaConnector = null;
	/**
	 * Any earlier connection is disconnected before a new one is made. connect is asynchronous, so
	 * the scan itself is requested in onMediaScannerConnected.
	 */
	private void startScan()
	{
		if(_mediaConnector != null)
		{
			_mediaConnector.disconnect();
		}
		_mediaConnector = new MediaScannerConnection(this, this);
		_mediaConnector.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		try
		{
			_mediaConnector.scanFile("file://" + Environment.getExternalStorageDirectory().getAbsolutePath(), "image/*");
		}
		catch (IllegalStateException ise)
		{
			// file is temporarily unavailable because it isn't mounted, 
			// or because the MediaScanner is scanning the file and has not yet finished.
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		// The connection opened by startScan is closed once its scan reports completion.
		_mediaConnector.disconnect();
	}
	
	/**
	 * Returns the pixel rect between the navigation bar and the toolbar, inset by
	 * FITTING_AREA_MARGIN on every side. Example at density 2 with the toolbar shown, no
	 * sub-toolbar, a 92 px navigation bar and a 1280 px container: top 92+25=117, bottom
	 * 1280-114-25=1141.
	 */
	public Rect getFittingAreaSize()
	{
		Resources res = getResources();
		ViewGroup container = (ViewGroup) _Navibar.getParent();
		Rect oRect = new Rect();
		
		LayoutParams nlp = (android.widget.FrameLayout.LayoutParams) _Navibar.getLayoutParams();
		oRect.left = 0;
		oRect.right = _Navibar.getMeasuredWidth();
		// The top edge comes from the navigation bar's layout height, while getContentAreaSize
		// uses the dp constant instead.
		oRect.top = nlp.height;
		if(_Toolbar.isShown())
		{
			SubToolbar oSubToolbar = _Toolbar.getCurSubToolbar();
			if(oSubToolbar != null)
			{
				// With a sub-toolbar open, the bottom margin constant is subtracted instead of a
				// sub-toolbar height.
				oRect.bottom = 
					(int)(container.getHeight() 
							- DataManager.dpToPx(DP_TOOLBAR_HEIGHT, res) 
							- DataManager.dpToPx(DP_SUBTOOLBAR_MARGIN_BOTTOM, res));
			}
			else
			{
				// subtoolbar is not showed
				oRect.bottom = (int)(container.getHeight() - DataManager.dpToPx(DP_TOOLBAR_HEIGHT, res));
			}
		}
		else
		{
			oRect.bottom = container.getHeight(); 
		}
		
		oRect.left += FITTING_AREA_MARGIN;
		oRect.right -= FITTING_AREA_MARGIN;
		oRect.bottom -= FITTING_AREA_MARGIN;
		oRect.top += FITTING_AREA_MARGIN;
		return oRect;
	}
	
	/**
	 * Same bottom-edge logic as getFittingAreaSize, but without the inset margin, and with the top
	 * taken from DP_NAVIGATION_HEIGHT and the width from getWidth rather than the measured width.
	 */
	public Rect getContentAreaSize()
	{
		Resources res = getResources();
		ViewGroup container = (ViewGroup) _Navibar.getParent();
		Rect oRect = new Rect();
		oRect.left = 0;
		oRect.right = _Navibar.getWidth();
		oRect.top = (int) DataManager.dpToPx(DP_NAVIGATION_HEIGHT, res);
		
		if(_Toolbar.isShown())
		{
			SubToolbar oSubToolbar = _Toolbar.getCurSubToolbar();
			if(oSubToolbar != null)
			{
				oRect.bottom = 
					(int)(container.getHeight() 
							- DataManager.dpToPx(DP_TOOLBAR_HEIGHT, res) 
							- DataManager.dpToPx(DP_SUBTOOLBAR_MARGIN_BOTTOM, res));
			}
			else
			{
				// subtoolbar is not showed
				oRect.bottom = (int)(container.getHeight() - DataManager.dpToPx(DP_TOOLBAR_HEIGHT, res));
			}
		}
		else
		{
			oRect.bottom = container.getHeight(); 
		}
		
		return oRect;
	}
	
	/**
	 * Sizes and centres the original view inside the fitting area. Example: a 670x1024 area at
	 * (25,117) and a 1000x1000 bitmap give a width scale of 0.67 and a height scale of 1.024. AUTO
	 * takes 0.67, so the view is 670x670 with left margin 335-335+25=25 and top margin
	 * 512-335+117=294.
	 */
	public void adjustOriginalViewSize(E_FIT_MODE a_eMode)
	{
		Rect oRect = getFittingAreaSize();
		Bitmap oBmp = ((BitmapDrawable)_ImageViewOriginal.getDrawable()).getBitmap();
		Rect oImgRect = new Rect();
		
		oImgRect.right = oBmp.getWidth();
		oImgRect.bottom = oBmp.getHeight();
		
		float fWidthScale = (float)oRect.width() / (float)oImgRect.width();
		float fHeightScale = (float)oRect.height() / (float)oImgRect.height();
		float fScale = fWidthScale;
		if(a_eMode == E_FIT_MODE.E_FIT_MODE_HEIGHT)
		{
			fScale = fHeightScale;
		}
		else if(a_eMode == E_FIT_MODE.E_FIT_MODE_AUTO)
		{
			if(fWidthScale > fHeightScale)
			{
				fScale = fHeightScale;
			}
			else
			{
				fScale = fWidthScale;
			}
		}
		
		LayoutParams lp = (FrameLayout.LayoutParams) _ImageViewOriginal.getLayoutParams();
		lp.height = (int)((float)oImgRect.height() * fScale);
		lp.width = (int)((float)oImgRect.width() * fScale);
		// With TOP gravity the margins act as offsets from the container's top-left corner, which
		// is what makes the centring arithmetic below correct.
		lp.gravity = Gravity.TOP;
		lp.leftMargin = oRect.width()/2 - lp.width/2 + oRect.left;
		lp.topMargin = oRect.height()/2 - lp.height/2 + oRect.top;
		_ImageViewOriginal.setLayoutParams(lp);
	}
	
	/**
	 * Same fitting as adjustOriginalViewSize, except that the crop rect's size is used unless
	 * ignoreCropRect is true, so a cropped image is scaled to fill the area.
	 */
	public void adjustEdittingViewSize(E_FIT_MODE a_eMode, boolean ignoreCropRect)
	{
		Rect oRect = getFittingAreaSize();
		Bitmap oBmp = ((BitmapDrawable)_ImageViewEditing.getDrawable()).getBitmap();
		Rect oImgRect = new Rect();
		
		Rect oCropRect = _ImageViewEditing.getCropRect();
		if(oCropRect != null && ignoreCropRect == false)
		{
			oImgRect.right = oCropRect.width();
			oImgRect.bottom = oCropRect.height();
		}
		else
		{
			oImgRect.right = oBmp.getWidth();
			oImgRect.bottom = oBmp.getHeight();
		}
		
		float fWidthScale = (float)oRect.width() / (float)oImgRect.width();
		float fHeightScale = (float)oRect.height() / (float)oImgRect.height();
		float fScale = fWidthScale;
		if(a_eMode == E_FIT_MODE.E_FIT_MODE_HEIGHT)
		{
			fScale = fHeightScale;
		}
		else if(a_eMode == E_FIT_MODE.E_FIT_MODE_AUTO)
		{
			if(fWidthScale > fHeightScale)
			{
				fScale = fHeightScale;
			}
			else
			{
				fScale = fWidthScale;
			}
		}
		
		LayoutParams lp = (FrameLayout.LayoutParams) _ImageViewEditing.getLayoutParams();
		// Falls back to zero-sized FrameLayout params when the view carries none.
		if(lp == null) lp = new FrameLayout.LayoutParams(0, 0);
		lp.height = (int)((float)oImgRect.height() * fScale);
		lp.width = (int)((float)oImgRect.width() * fScale);
		lp.leftMargin = oRect.width()/2 - lp.width/2 + oRect.left;
		lp.topMargin = oRect.height()/2 - lp.height/2 + oRect.top;
		lp.gravity = Gravity.TOP;
		_ImageViewEditing.setLayoutParams(lp);
	}

	/**
	 * Entering edit mode for the first time creates the editing view over the original bitmap,
	 * backs that bitmap up in cccore for cancel, and adds the view to the same parent. Later calls
	 * only re-show the toolbar and refit. Leaving does nothing unless an editing view exists. It
	 * resets the original's matrix, removes the editing view, closes the toolbar's sub-views and
	 * refits the original, so callers set the original's bitmap first.
	 */
	public void setEditMode(boolean a_bEnable)
	{
		if(a_bEnable)
		{
			if(PVSettings.B_GOOGLE_ANALYTICS_ON) EasyTracker.getTracker().sendEvent("result_action", "edit", "edit_mode_on", 0L);
			ViewGroup parent = (ViewGroup) _ImageViewOriginal.getParent();
			if(_ImageViewEditing == null)
			{
				_ImageViewEditing = new EdittingImageView(this);
				DataManager._edittingImage = _ImageViewEditing;
				Bitmap bmp = ((BitmapDrawable)_ImageViewOriginal.getDrawable()).getBitmap();
				
				DataManager.sharedManager().cccore.setBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL);
				
				_ImageViewEditing.setImageBitmap(bmp);
				parent.addView(_ImageViewEditing);
			}
			
			_Toolbar.show();
			// The original is hidden rather than removed so it keeps its place and params for when
			// editing ends.
			_ImageViewOriginal.setVisibility(View.INVISIBLE);
			adjustEdittingViewSize(E_FIT_MODE.E_FIT_MODE_AUTO, false);
			_Navibar.setMode(E_MODE.E_MODE_RESULT_EDIT);
		}
		else
		{
			if(_ImageViewEditing != null)
			{
				if(PVSettings.B_GOOGLE_ANALYTICS_ON) EasyTracker.getTracker().sendEvent("result_action", "edit", "edit_mode_off", 1L);
				_ImageViewOriginal.matrix.reset();
				ViewGroup parent = (ViewGroup) _ImageViewEditing.getParent();
				parent.removeView(_ImageViewEditing);
				_ImageViewEditing = null;
				_Toolbar.dismissAllSubViews();
				DataManager._edittingImage = null;
				_ImageViewOriginal.setVisibility(View.VISIBLE);
				adjustOriginalViewSize(E_FIT_MODE.E_FIT_MODE_AUTO);
				_Navibar.setMode(E_MODE.E_MODE_RESULT_NORMAL);
			}
		}
	}
	@Override
	public void progressDidFinished(PVProgress progress)
	{
		Log.i("ResultView", "progress finished");
		progress.dismissProgress();
	}
	/**
	 * Euclidean distance between the first two pointers; pointers at (0,0) and (3,4) give 5.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}
	/**
	 * Closes sub-popups on the first SubToolbar child found and reports true so the caller can
	 * consume the touch. It returns false when the container holds no SubToolbar.
	 */
	private boolean closeSubPopups()
	{
    	for(int i = 0; i < _container.getChildCount(); i++)
    	{
    		View oToolbar = _container.getChildAt(i);
    		if(oToolbar instanceof SubToolbar)
    		{
    			((SubToolbar)oToolbar).closeAllSubPopup();
    			return true;
    		}
    	}
    	return false;
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {

		// Without a text box, touches get only the activity's default handling.
		if(_textBox == null)
		{
			return super.onTouchEvent(event);
		}
		
		int act = event.getAction();
		// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
		// whichever finger caused them.
		switch(act & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		{
			_textBox.onTouchDown(event);
		}
			break;
		case MotionEvent.ACTION_UP:
		{
			// A lift that closed sub-popups is consumed and not passed to the text box.
			if(closeSubPopups() == true)
			{
				return true;
			}
			
			_textBox.onTouchEnd(event);
		}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			mode = ZOOM;
			
			_textBox.onPintchStart(event);
			
			float fX0 = event.getX(0);
			float fY0 = event.getY(0);
			
			float fX1 = event.getX(1);
			float fY1 = event.getY(1);
			
			// The angle of the line from pointer 0 to pointer 1, in degrees; pointers at (0,0) and
			// (100,100) give atan2(100,100), which is 45.
			double rad = Math.atan2(fY1-fY0, fX1-fX0);
			float angle = (float)Math.toDegrees(rad);
			
			_textBox.onRotationStart(angle);
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		{
			_textBox.onPintchEnd(event);
			
			float fX0 = event.getX(0);
			float fY0 = event.getY(0);
			
			float fX1 = event.getX(1);
			float fY1 = event.getY(1);
			
			double rad = Math.atan2(fY1-fY0, fX1-fX0);
			float angle = (float)Math.toDegrees(rad);
			
			_textBox.onRotationEnd(angle);
			
			mode = NONE;
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			if(mode == ZOOM)
			{
				_textBox.onPintchDetected(event);
				
				float fX0 = event.getX(0);
				float fY0 = event.getY(0);
				
				float fX1 = event.getX(1);
				float fY1 = event.getY(1);
				
				double rad = Math.atan2(fY1-fY0, fX1-fX0);
				float angle = (float)Math.toDegrees(rad);
				
				_textBox.onRotation(angle);
			}
			else
			{
				_textBox.onTouchMove(event);
			}
		}
			break;
		}
		return super.onTouchEvent(event);
	}
}
