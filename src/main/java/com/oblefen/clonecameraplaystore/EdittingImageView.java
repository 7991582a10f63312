/*
 * Shows a crop of its bitmap: once a non-empty crop rectangle is set, onDraw stretches just that
 * region of the last bitmap over the whole view, and otherwise draws as a plain ImageView. The
 * setImageBitmap override records the bitmap for onDraw and getCropRect, so a bitmap must be set
 * first.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EdittingImageView extends ImageView {

	private Rect	oCropRect = null;
	private Paint	oPaint = null;
	private Bitmap	oBitmap = null;
	private Rect	oDstRect = null;
	
	public String _filterName = null;
	
	public EdittingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		intialize();
	}

	public EdittingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		intialize();
	}

	public EdittingImageView(Context context) {
		super(context);
		intialize();
	}
	
	private void intialize(){
		oPaint = new Paint();
		oPaint.setAntiAlias(true);
		
		oDstRect = new Rect();
	}
	
	/**
	 * The caller's Rect is stored without copying, so raising negative left/top to 0 changes the
	 * caller's object too.
	 */
	public void setCropRect(Rect a_oRect){
		if(a_oRect != null){
			if(a_oRect.left < 0) a_oRect.left = 0;
			if(a_oRect.top < 0) a_oRect.top = 0;
		}
		oCropRect = a_oRect;
	}
	
	public Rect getCropRect(){
		if(oCropRect != null){
			if(oCropRect.top < 0) oCropRect.top = 0;
			if(oCropRect.left < 0) oCropRect.left = 0;

			// Clamps to the bitmap size in place, e.g. right 500 on a 400-wide bitmap becomes 400.
			if(oCropRect.right > oBitmap.getWidth()) oCropRect.right = oBitmap.getWidth();
			if(oCropRect.bottom > oBitmap.getHeight()) oCropRect.bottom = oBitmap.getHeight();
		}
		return oCropRect;
	}
	
	@Override
	public void setImageBitmap(Bitmap a_oBitmap) {
		oBitmap = a_oBitmap;
		super.setImageBitmap(a_oBitmap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Because && binds tighter than ||, only a 0x0 rect is treated as empty; a 0x50 rect is
		// still cropped.
		if(oCropRect == null || oCropRect.width() == 0 && oCropRect.height() == 0){
			super.onDraw(canvas);
		}else{
			// The destination is the full view, so the crop fills it without keeping its aspect
			// ratio.
			oDstRect.left 	= 0; oDstRect.right 	= getWidth();
			oDstRect.top 	= 0; oDstRect.bottom 	= getHeight();
			canvas.drawBitmap(oBitmap, oCropRect, oDstRect, oPaint);
		}
	}

}
