/*
 * Turns and mirrors the image being edited and keeps its crop rectangle in step. On setup it
 * registers with the navigation bar and gives the displayed bitmap to the shared core as the
 * adjust backup. Each button press asks the core to rotate or flip, then reads that backup into a
 * new bitmap. It then swaps a fresh image view into the result screen, carrying the crop rectangle
 * over through the matching geometry helper. dismiss unregisters and clears the backup, so
 * initialize must run before any adjust.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.EdittingImageView;
import com.oblefen.clonecameraplaystore.PVCCCore;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.ResultActivity;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;
import com.oblefen.clonecameraplaystore.settings.PVSettings;

public class SubToolbar_Adjust extends SubToolbar implements NavigationBarListener{
	
	CCImageButton _btnRight	= null;
	CCImageButton _btnLeft	= null;
	CCImageButton _btnFV		= null;
	CCImageButton _btnFH		= null;
	
	//Adjust operations
	enum E_SUB_ADJUST_ANI {
		/**
		 * NONE makes adjustImage return before any core call; each other value maps to one core
		 * call and one crop-rect helper.
		 */
		E_SUB_ADJUST_ANI_NONE,
		E_SUB_ADJUST_ANI_TURN_R,
		E_SUB_ADJUST_ANI_TURN_L,
		E_SUB_ADJUST_ANI_FLIP_H,
		E_SUB_ADJUST_ANI_FLIP_V,
	};
	
	
	/**
	 * Each constructor inflates the adjust layout into this view and calls initialize only when
	 * the inflater service exists.
	 */
	public SubToolbar_Adjust(Context context) {
		super(context, null);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_adjust, this);
	    	initialize();
	   	}
	  
	}

	public SubToolbar_Adjust(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_adjust, this);
	    	initialize();
	   	}
	}

	public SubToolbar_Adjust(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_adjust, this);
	    	initialize();
	   	}
	}

	/**
	 * Handles a toolbar button click.
	 * @param v the clicked button
	 */
	protected void onButtonClicked (View v){
		// Clear every button first so that only the clicked one is highlighted by the last line.
		_btnRight.setSelected(false);
		_btnLeft.setSelected(false);
		_btnFH.setSelected(false);
		_btnFV.setSelected(false);
		
		if (v == _btnRight) {
			adjustImage(E_SUB_ADJUST_ANI.E_SUB_ADJUST_ANI_TURN_R);
		} else if (v == _btnLeft ) {
			adjustImage(E_SUB_ADJUST_ANI.E_SUB_ADJUST_ANI_TURN_L);
		} else if (v == _btnFH) {
			adjustImage(E_SUB_ADJUST_ANI.E_SUB_ADJUST_ANI_FLIP_H);
		} else if (v == _btnFV) {
			adjustImage(E_SUB_ADJUST_ANI.E_SUB_ADJUST_ANI_FLIP_V);
		}
		v.setSelected(true);
	}
	
	
	@Override
	public void initialize() {
		
		// Observing the bar routes its DONE press to onNavigationBtnClicked; dismiss must remove
		// this observer again.
		NavigationBar Navi = NavigationBar.getInstance();
		Navi.addObserver(this);
		Navi.setMode(NavigationBar.E_MODE.E_MODE_RESULT_EDIT_ADJUST);
		
		OnClickListener ButtonClickListener = new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		_container = (RelativeLayout)findViewById(R.id.sub_adjust_container);
		_btnRight = (CCImageButton)findViewById(R.id.sub_adjust_right);
		_btnRight.setOnClickListener(ButtonClickListener);

		_btnLeft = (CCImageButton)findViewById(R.id.sub_adjust_left);
		_btnLeft.setOnClickListener(ButtonClickListener);
		
		_btnFH = (CCImageButton)findViewById(R.id.sub_adjust_fh);
		_btnFH.setOnClickListener(ButtonClickListener);
		
		_btnFV = (CCImageButton)findViewById(R.id.sub_adjust_fv);
		_btnFV.setOnClickListener(ButtonClickListener);

		//Hand the current image to the core as the adjust backup
		PVCCCore ccCore = DataManager.sharedManager().cccore;
		// The shown bitmap becomes the core's adjust backup, which adjustImage reads its results
		// from, so this must precede the first button press.
		Bitmap originalBitmap = ((BitmapDrawable)DataManager._edittingImage.getDrawable()).getBitmap();
		ccCore.setBackupImage(originalBitmap, PVCCCore.E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
	}
	

	@Override
	public void dismiss() {
	
		NavigationBar Navi = NavigationBar.getInstance();
		Navi.removeObserver(this);
		
		PVCCCore ccCore = DataManager.sharedManager().cccore;
		// Passing null releases the backup stored in initialize.
		ccCore.setBackupImage(null, PVCCCore.E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
		
		super.dismiss();
	}


	@Override
	public  boolean preProcess() {
		// Nothing needs preparing before adjusting, so this always reports true.
		return true;
	}

	/**
	 * Adjustments take effect at once in adjustImage, so nothing is left to apply; the DONE
	 * handler still calls this.
	 */
	@Override
	public void applyProcess() {
	}
	
	/**
	 * Frees the shown bitmap, asks the core for one operation, logs it if analytics is on, then
	 * fills a new ARGB_8888 bitmap of the core's reported size from the backup and hands it to
	 * changeBitmap. FLIP_H calls flipV and FLIP_V calls flipH, matching the helpers changeBitmap
	 * picks.
	 */
	protected void adjustImage(E_SUB_ADJUST_ANI a_eAniType) {
		
		Bitmap originalBitmap = ((BitmapDrawable)DataManager._edittingImage.getDrawable()).getBitmap();
		if (originalBitmap != null) {
			// Freeing the old pixels first keeps two full-size bitmaps from being held at once.
			originalBitmap.recycle();
			System.gc();
		}
		
		PVCCCore ccCore = DataManager.sharedManager().cccore;
		
		switch (a_eAniType) {
		case E_SUB_ADJUST_ANI_NONE:
			return;
		case E_SUB_ADJUST_ANI_TURN_L:
			ccCore.rotateLeft();
			break;
		case E_SUB_ADJUST_ANI_TURN_R:
			ccCore.rotateRight();
			break;
		case E_SUB_ADJUST_ANI_FLIP_H:
			ccCore.flipV();
			break;
		case E_SUB_ADJUST_ANI_FLIP_V:
			ccCore.flipH();
			break;
		}
		if (PVSettings.B_GOOGLE_ANALYTICS_ON) {
			// The label is the prefix plus the enum constant's name, e.g.
			// sub_tool_adjust_E_SUB_ADJUST_ANI_TURN_R.
			EasyTracker.getTracker().sendEvent("result_action", "edit", "sub_tool_adjust_"+a_eAniType, 0L);
		}
		
		// Size is read after the core call so the new bitmap matches the shape the operation left
		// the backup in.
		Point imgSize = ccCore.getBackupSize(PVCCCore.E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
		Bitmap oBitmap = Bitmap.createBitmap(imgSize.x, imgSize.y, Bitmap.Config.ARGB_8888);
		ccCore.getBackupImage(oBitmap, PVCCCore.E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
		this.changeBitmap(oBitmap, a_eAniType);
		
	}
	
	
	/**
	 * Passes a crop rect through centre-relative, y-up coordinates and back, keeping its size;
	 * null gives null. With bounds 100x80 and crop (10,20,40,60): bottom-left (10,60) becomes
	 * (-40,-20) about centre (50,40), y is negated to 20, shifted back to (10,60), then y = 80 -
	 * 60 = 20, giving (10,20,40,60).
	 */
	Rect getFlipCropRectH(Rect oBitmapRect, Rect a_CropRect) {
		Rect oResultRect;
		Rect oCropRect = a_CropRect;
		if (oCropRect == null) {
			oResultRect = null;
		} else {
			Point oBottomLeft = new Point(oCropRect.left, oCropRect.bottom);
			Point oStartPoint = new Point(oBitmapRect.width()/2, oBitmapRect.height()/2);
			oBottomLeft.x -= oStartPoint.x;
			oBottomLeft.y = oStartPoint.y - oBottomLeft.y;
			oBottomLeft.y = -oBottomLeft.y;
			
			Point oTransFormed = oBottomLeft;
			oTransFormed.x += oBitmapRect.width()	* 0.5;
			oTransFormed.y += oBitmapRect.height()	* 0.5;
			
			oTransFormed.y	= oBitmapRect.height()	- oTransFormed.y;
			oResultRect = new Rect(oTransFormed.x, oTransFormed.y, oTransFormed.x + oCropRect.width(), oTransFormed.y + oCropRect.height());
		}
		return(oResultRect);
	}
	
	/**
	 * Mirrors a crop rect left to right, keeping its size; null gives null. With bounds 100x80 and
	 * crop (10,20,40,60): top-right (40,20) becomes (-10,20), x is negated to 10, shifted back to
	 * (60,60), then y = 80 - 60 = 20, giving (60,20,90,60).
	 */
	Rect getFlipCropRectV(Rect oBitmapRect, Rect a_CropRect) {
		Rect oResultRect;
		Rect oCropRect = a_CropRect;
		if (oCropRect == null) {
			oResultRect = null;
		} else {
			Point oTopRight = new Point(oCropRect.right, oCropRect.top);
			Point oStartPoint = new Point(oBitmapRect.width()/2, oBitmapRect.height()/2);
			oTopRight.x -= oStartPoint.x;
			oTopRight.y	= oStartPoint.y - oTopRight.y;
			oTopRight.x	= -oTopRight.x;
			
			Point oTransFormed	= oTopRight;

			oTransFormed.x += oBitmapRect.width()	* 0.5;
			oTransFormed.y += oBitmapRect.height()	* 0.5;
			
			oTransFormed.y	= oBitmapRect.height()	- oTransFormed.y;
			
			oResultRect = new Rect(oTransFormed.x, oTransFormed.y, oTransFormed.x + oCropRect.width(), oTransFormed.y + oCropRect.height());
		}
		return(oResultRect);
	}

	/**
	 * Moves the bottom-left corner to centre-relative y-up coordinates and rotates it by -90
	 * degrees. It then offsets the corner by half the swapped dimensions and flips y back against
	 * the old width. That point is the new top-left, and the crop's width and height swap; null
	 * gives null.
	 */
	Rect getRotateCropRectR(Rect oBitmapRect, Rect a_CropRect) {
		Rect oResultRect;
		Rect oCropRect = a_CropRect;
		if (oCropRect == null) {
			oResultRect = null;
		} else {
			Point oBottomLeft = new Point(oCropRect.left, oCropRect.bottom);
			Point oStartPoint = new Point(oBitmapRect.width()/2, oBitmapRect.height()/2);
			oBottomLeft.x -= oStartPoint.x;
			oBottomLeft.y	= oStartPoint.y - oBottomLeft.y;
			Point oTransFormed	= rotateWithStartPoint(new Point(0,0), oBottomLeft, -90);
			
			oTransFormed.x += (oBitmapRect.height() * 0.5);
			oTransFormed.y += (oBitmapRect.width()	* 0.5);
			
			oTransFormed.y	= oBitmapRect.width() - oTransFormed.y;
			
			oResultRect = new Rect(oTransFormed.x, oTransFormed.y, oTransFormed.x + oCropRect.height(), oTransFormed.y + oCropRect.width());
		}
		return(oResultRect);
	}
	
	/**
	 * Same steps as getRotateCropRectR, but starting from the top-right corner and rotating by +90
	 * degrees.
	 */
	Rect getRotateCropRectL(Rect oBitmapRect, Rect a_CropRect) {
		Rect oResultRect;
		Rect oCropRect = a_CropRect;
		if (oCropRect == null) {
			oResultRect = null;
		} else {
			Point oTopRight = new Point(oCropRect.right, oCropRect.top);
			Point oStartPoint = new Point(oBitmapRect.width()/2, oBitmapRect.height()/2);
			
			oTopRight.x -= oStartPoint.x;
			oTopRight.y	= oStartPoint.y - oTopRight.y;
			Point oTransFormed	= rotateWithStartPoint(new Point(0,0), oTopRight, 90);
			
			oTransFormed.x += oBitmapRect.height()	* 0.5;
			oTransFormed.y += oBitmapRect.width()		* 0.5;
			
			oTransFormed.y	= oBitmapRect.width() - oTransFormed.y;
			
			oResultRect = new Rect(oTransFormed.x, oTransFormed.y, oTransFormed.x + oCropRect.height(), oTransFormed.y + oCropRect.width());
		}
		return(oResultRect);
	}
	
	
	/**
	 * Builds a new view rather than reusing the old one. The view gets the mapped crop rect, which
	 * is null for NONE or when none existed. It takes the old view's child index and becomes the
	 * view that DataManager and the activity both reference.
	 */
	private void changeBitmap(Bitmap a_Bitmap, E_SUB_ADJUST_ANI a_eAniType){
		
		EdittingImageView originImageView = DataManager._edittingImage;
		EdittingImageView newImageView = new EdittingImageView(_context);

		Rect oNewRect = null;
		switch (a_eAniType) {
		case E_SUB_ADJUST_ANI_NONE:
			break;
		case E_SUB_ADJUST_ANI_TURN_L:
			// Bounds and crop rect come from the old view before it is removed and emptied.
			oNewRect = getRotateCropRectL(originImageView.getDrawable().getBounds(), originImageView.getCropRect());
			break;
		case E_SUB_ADJUST_ANI_TURN_R:
			oNewRect = getRotateCropRectR(originImageView.getDrawable().getBounds(), originImageView.getCropRect());
			break;
		case E_SUB_ADJUST_ANI_FLIP_H:
			oNewRect = getFlipCropRectV(originImageView.getDrawable().getBounds(), originImageView.getCropRect());
			break;
		case E_SUB_ADJUST_ANI_FLIP_V:
			oNewRect = getFlipCropRectH(originImageView.getDrawable().getBounds(), originImageView.getCropRect());
			break;
		}
		newImageView.setCropRect(oNewRect);
		
		//Swap the new view into the old view's slot
		FrameLayout layout = DataManager._resultActivity._container;
		// Reusing the index keeps the stacking order among the container's children.
		int idx = layout.indexOfChild(DataManager._edittingImage);
		layout.removeView(originImageView);
		DataManager._edittingImage = newImageView;
		DataManager._resultActivity._ImageViewEditing = newImageView;
		layout.addView(DataManager._edittingImage, idx);

		DataManager._edittingImage.setImageBitmap(a_Bitmap);
		DataManager._resultActivity.adjustEdittingViewSize(ResultActivity.E_FIT_MODE.E_FIT_MODE_AUTO, false);
		
		// The old view drops its bitmap only after the new view is in place.
		originImageView.setImageBitmap(null);
	}
	

	/**
	 * Only DONE is handled, via the empty applyProcess; false is always returned.
	 */
	@Override
	public boolean onNavigationBtnClicked(NavigationBar.E_NAVIGATION_BAR_BTN a_eButton) {
		switch (a_eButton) {
		case E_NAVIGATION_BAR_BTN_DONE:
			applyProcess();
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Rotates about the start point with the standard formula, counter-clockwise for positive
	 * degrees in y-up coordinates, truncating to int; the target point is shifted in place. E.g.
	 * start (0,0), target (10,0), 90 degrees: cos is nearly 0 and sin is 1, giving (0,10).
	 */
	Point rotateWithStartPoint(Point a_oStartPoint, Point a_oTargetPoint, float a_fDegree){
		
		Point oResult = new Point();
		float cosq		= (float)Math.cos((float) Math.toRadians(a_fDegree));
		float sinq		= (float)Math.sin((float) Math.toRadians(a_fDegree));
		a_oTargetPoint.x -= a_oStartPoint.x;
		a_oTargetPoint.y -= a_oStartPoint.y;
		oResult.x = (int)((a_oTargetPoint.x * cosq) - (a_oTargetPoint.y*sinq));
		oResult.y = (int)((a_oTargetPoint.y * cosq) + (a_oTargetPoint.x*sinq));
		oResult.x += a_oStartPoint.x;
		oResult.y += a_oStartPoint.y;
		return(oResult);
	}
}
