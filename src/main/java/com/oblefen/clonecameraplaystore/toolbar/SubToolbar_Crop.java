/*
 * Lets the user choose a crop region for the image being edited through an overlay CropView.
 * initialize registers with the navigation bar, wires four aspect buttons and adds the overlay to
 * the result container. preProcess loads any existing bitmap crop into the overlay in view
 * coordinates and clears it from the image. applyProcess, run on DONE, converts the overlay's rect
 * back to bitmap pixels and stores it on the image.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;

public class SubToolbar_Crop extends SubToolbar implements NavigationBarListener{
	
	CCImageButton	_btnFree	= null;
	CCImageButton	_btn16_9	= null;
	CCImageButton	_btn4_6		= null;
	CCImageButton	_btn1_1		= null;
	CropView		_cropView	= null;
	
	
	/**
	 * initialize runs even when no inflater was found.
	 */
	public SubToolbar_Crop(Context context) {
		super(context, null);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_crop, this);
	   	}
	  
		initialize();
	}

	public SubToolbar_Crop(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_crop, this);
	   	}
	  
		initialize();
	}
	
	public SubToolbar_Crop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(inflater != null){
	    	inflater.inflate(R.layout.view_subtoolbar_crop, this);
	   	}
	  
		initialize();
	}
	
	/**
	 * These pass straight to the overlay, so initialize must have created it.
	 */
	public void setCropRect(Rect a_oRect){
		_cropView.setCropRect(a_oRect);
	}
	public void setFrameRect(Rect a_oRect){
		_cropView.setFrameRect(a_oRect);
	}

	public void setConvertedCropRect(Rect a_oRect){
		_cropView.setConvertedCropRect(a_oRect);
	}
	

	@Override
	public void initialize() {
		
		NavigationBar.getInstance().setMode(NavigationBar.E_MODE.E_MODE_RESULT_EDIT_CROP);
		NavigationBar.getInstance().addObserver(this);

		OnClickListener ButtonClickListener = new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		_container = (RelativeLayout)findViewById(R.id.sub_crop_container);
		_btnFree = (CCImageButton)findViewById(R.id.sub_crop_freeform);
		_btn16_9 = (CCImageButton)findViewById(R.id.sub_crop_16_9);
		_btn4_6	 = (CCImageButton)findViewById(R.id.sub_crop_4_6);
		_btn1_1	 = (CCImageButton)findViewById(R.id.sub_crop_1_1);
		
		//Freeform is selected at start
		_btnFree.setOnClickListener(ButtonClickListener);
		_btnFree.setSelected(true);
		
		_btn16_9.setOnClickListener(ButtonClickListener);
		_btn4_6.setOnClickListener(ButtonClickListener);
		_btn1_1.setOnClickListener(ButtonClickListener);

		//Crop overlay over the content area
		_cropView = new CropView(_context);
		// The overlay sits at the content area's offset but stops above the sub-toolbar, whose dp
		// height is converted to pixels.
		Rect oRect = DataManager._resultActivity.getContentAreaSize();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(oRect.width(), oRect.height(), Gravity.TOP);
		lp.leftMargin = oRect.left;
		lp.topMargin = oRect.top;
		lp.width = oRect.width();
		lp.height = oRect.height() - (int)DataManager.dpToPx(DataManager._resultActivity.DP_SUBTOOLBAR_HEIGHT, getResources());
		_cropView.setLayoutParams(lp);
		DataManager._resultActivity._container.addView(_cropView);
		
	}
	

	/**
	 * Removes the overlay through this toolbar's parent, so both must share the container the
	 * overlay was added to.
	 */
	@Override
	public void dismiss() {
		((ViewGroup)getParent()).removeView(_cropView);
		NavigationBar.getInstance().removeObserver(this);
		super.dismiss();
	}


	/**
	 * Builds the frame from the image view's margins and size, moved up by the navigation bar
	 * height. An existing crop in bitmap pixels is scaled by view width over bitmap width. For
	 * example, view 500 and bitmap 1000 give 0.5, so left 200 becomes 100. Without a crop, the
	 * whole frame is used. The image's crop is then cleared.
	 */
	@Override
	public boolean preProcess() {
		
		Rect oCropRect = DataManager._edittingImage.getCropRect();
		
		Rect oRect = new Rect();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)DataManager._edittingImage.getLayoutParams();
		oRect.left = lp.leftMargin;
		oRect.top = lp.topMargin - NavigationBar.getInstance().getHeight();
		oRect.right = oRect.left + lp.width;
		oRect.bottom = oRect.top + lp.height;
		setFrameRect(oRect);

		if (oCropRect != null) {
			Bitmap oBmp = ((BitmapDrawable)DataManager._edittingImage.getDrawable()).getBitmap();
			
			//Scale the bitmap crop rect into view coordinates
			float scale = (float)oRect.width() / (float)oBmp.getWidth();
			Rect ScaledRect = new Rect((int)(oCropRect.left*scale), (int)(oCropRect.top * scale),
					(int)(oCropRect.right * scale), (int)(oCropRect.bottom*scale));
			setConvertedCropRect(ScaledRect);

		} else {
			_cropView.setCropRect(oRect);
		}
		
		DataManager._edittingImage.setCropRect(null);
		
		return(false) ;
	}


	@Override
	public void applyProcess() {
		
		Bitmap oBmp = ((BitmapDrawable)DataManager._edittingImage.getDrawable()).getBitmap();
		// Inverse of the preProcess scale, using the view's measured width: bitmap 1000 over view
		// 500 gives 2.
		float scale = (float)oBmp.getWidth()  / (float)DataManager._edittingImage.getWidth();
		
		Rect oCropRect = _cropView.getConvertedCropRect();
		Rect oScaledRect = new Rect();
		
		oScaledRect.left	= (int) (oCropRect.left		 * scale);
		oScaledRect.right	= (int) (oCropRect.right	 * scale);
		oScaledRect.top		= (int) (oCropRect.top		 * scale);
		oScaledRect.bottom	= (int) (oCropRect.bottom * scale);
		
		// If the scaled rect is wider or taller than the bitmap, its right or bottom edge is
		// pulled in until the size matches. For example, left 0 and right 1002 on a 1000-wide
		// bitmap becomes right 1000.
		if(oScaledRect.width() - oBmp.getWidth() > 0) {
			oScaledRect.right -= oScaledRect.width() - oBmp.getWidth();
		}
		if (oScaledRect.height()-oBmp.getHeight()>0) {
			oScaledRect.bottom -= oScaledRect.height()-oBmp.getHeight();
		}
		DataManager._edittingImage.setCropRect(oScaledRect);
		
		DataManager._edittingImage.invalidate();
	}

	
	/**
	 * DONE applies the crop; false is always returned.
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
	 * Clears all four selections, then sets the overlay's aspect mode and highlights only the
	 * clicked button.
	 */
	private void onButtonClicked (View v){
		_btnFree.setSelected(false);
		_btn16_9.setSelected(false);
		_btn4_6.setSelected(false);
		_btn1_1.setSelected(false);
		
		if (v == _btnFree) {
			_cropView.setMode(CropView.E_CROP_MODE.E_CROP_MODE_FREE);
			_btnFree.setSelected(true);
		} else if(v == _btn16_9) {
			_cropView.setMode(CropView.E_CROP_MODE.E_CROP_MODE_16_9);
			_btn16_9.setSelected(true);
		} else if(v == _btn4_6) {
			_cropView.setMode(CropView.E_CROP_MODE.E_CROP_MODE_4_6);
			_btn4_6.setSelected(true);
		} else if(v == _btn1_1) {
			_cropView.setMode(CropView.E_CROP_MODE.E_CROP_MODE_1_1);
			_btn1_1.setSelected(true);
		}
	}
}
