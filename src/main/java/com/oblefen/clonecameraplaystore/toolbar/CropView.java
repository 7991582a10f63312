/*
 * Lets the user drag a rectangular crop region inside a bounding frame and shades everything
 * outside it. Eight handle views from the inflated layout are placed by arrangeButtons around
 * _cropRect. A touch down picks the handle under the finger, or none, which means the whole
 * rectangle moves. Each move event shifts the matching edges by the finger's change since
 * _PrevPoint, enforces MIN_SIZE, clamps to _frameRect, reapplies the current mode's aspect ratio
 * and repositions the handles. _frameRect starts empty, so setFrameRect should run before any
 * dragging or frame-relative conversion.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.oblefen.clonecameraplaystore.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CropView extends FrameLayout implements View.OnTouchListener{
	
	/**
	 * Padding in pixels added on every side of a handle's box during hit testing, so a touch up to
	 * 30 px outside the handle still grabs it.
	 */
	static final int BTN_EXTENED_AREA_SIZE = 30;
	/**
	 * Smallest width or height, in pixels, that dragging a single edge or corner may leave; the
	 * later clamp to the frame can still cut below it.
	 */
	static final int MIN_SIZE = 100;
	/**
	 * Keys of the map stored as each handle's tag: handles sharing its row go under the horizontal
	 * key, handles sharing its column under the vertical key.
	 */
	static final String TAG_BTN_HORIZONTAL = "TAG_BTN_HORIZONTAL";
	static final String TAG_BTN_VIRTICAL = "TAG_BTN_VIRTICAL";
	
	/**
	 * Handles named by position: L/C/R for left, centre and right, and T/B for top and bottom.
	 * _btnL and _btnR sit at the vertical midpoints of the side edges.
	 */
	View _btnLT = null;
	View _btnCT = null;
	View _btnRT = null;
	View _btnLB = null;
	View _btnRB = null;
	View _btnCB = null;
	View _btnL = null;
	View _btnR = null;
	
	/**
	 * Crop rectangle in this view's coordinates; getCropRect hands out this same instance.
	 */
	Rect		_cropRect = null;
	Context 	_context = null;
	View 		_selectedBtn = null;
	/**
	 * Bounds that moves and aspect adjustments keep the crop rectangle inside, also in view
	 * coordinates.
	 */
	Rect 		_frameRect = null;
	/**
	 * Touch position from the previous DOWN or MOVE event, in the same offset coordinates as the
	 * current one, so each move applies only the change since then.
	 */
	Point 		_PrevPoint = null;
	
	float _nBorderPhase = 0.0f;
	
	/**
	 * Aspect modes named width_height; adjustCropRect derives width from height as height / second
	 * number * first number, so 4_6, 5_7 and 8_10 are portrait and 16_9 is landscape.
	 */
	enum E_CROP_MODE {
		E_CROP_MODE_FREE,
		E_CROP_MODE_16_9,
		E_CROP_MODE_4_6,
		E_CROP_MODE_5_7,
		E_CROP_MODE_8_10,
		E_CROP_MODE_1_1,
	};
	
	E_CROP_MODE _e_mode = E_CROP_MODE.E_CROP_MODE_FREE;
	
	/**
	 * Both constructors inflate the handle layout into this view and initialize only when the
	 * inflater service is available, because initialize looks up the inflated handles by id.
	 */
	public CropView(Context context) {
		super(context);
		
		_context = context;
		
		LayoutInflater infService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(infService != null){
			infService.inflate(R.layout.crop_view, this);
			
			initialize();
		}
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_context = context;
		
		LayoutInflater infService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(infService != null){
			infService.inflate(R.layout.crop_view, this);
			
			initialize();
		}
	}
	
	/**
	 * Sets up state, looks up the handles, fills their tag maps and places them. The crop rect
	 * starts at all zeros, so every handle is centred on the origin until a crop rect is set.
	 */
	protected void initialize(){
		// A ViewGroup skips onDraw by default; clearing this flag lets the shaded bands outside
		// the crop rect be painted.
		setWillNotDraw(false);
		
		_frameRect = new Rect();
		
        // Being clickable makes super.onTouchEvent report the gesture as handled, so onTouch keeps
        // receiving MOVE and UP events after DOWN.
        setClickable(true);
		_PrevPoint = new Point();
		
		_cropRect = new Rect();
		_cropRect.left = 0;
		_cropRect.top = 0;
		_cropRect.right = 0;
		_cropRect.bottom = 0;
		setOnTouchListener(this);
		
		_btnLT = findViewById(R.id.crop_view_LT);
		_btnCT = findViewById(R.id.crop_view_CT);
		_btnRT = findViewById(R.id.crop_view_RT);
		_btnLB = findViewById(R.id.crop_view_LB);
		_btnRB = findViewById(R.id.crop_view_RB);
		_btnCB = findViewById(R.id.crop_view_CB);
		_btnL = findViewById(R.id.crop_view_L);
		_btnR = findViewById(R.id.crop_view_R);
		
		HashMap<String, ArrayList<View>> mapTag = null;
		ArrayList<View> arrHorizontal = null;
		ArrayList<View> arrVirtical = null;
		
		// For example, the LT corner lists CT and RT as its row and L and LB as its column; the
		// edge-midpoint handles get only the one key along their own edge.
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnCT);
		arrHorizontal.add(_btnRT);
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnL);
		arrVirtical.add(_btnLB);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);
		_btnLT.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnLT);
		arrHorizontal.add(_btnRT);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		_btnCT.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnCT);
		arrHorizontal.add(_btnLT);
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnR);
		arrVirtical.add(_btnRB);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);
		_btnRT.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnCB);
		arrHorizontal.add(_btnRB);
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnL);
		arrVirtical.add(_btnLT);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);
		_btnLB.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnLB);
		arrHorizontal.add(_btnRB);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		_btnCB.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrHorizontal = new ArrayList<View>();
		arrHorizontal.add(_btnLB);
		arrHorizontal.add(_btnCB);
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnR);
		arrVirtical.add(_btnRT);
		mapTag.put(TAG_BTN_HORIZONTAL, arrHorizontal);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);
		_btnRB.setTag(mapTag);

		mapTag = new HashMap<String, ArrayList<View>>();
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnLT);
		arrVirtical.add(_btnLB);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);
		_btnL.setTag(mapTag);
		
		mapTag = new HashMap<String, ArrayList<View>>();
		arrVirtical = new ArrayList<View>();
		arrVirtical.add(_btnRT);
		arrVirtical.add(_btnRB);
		mapTag.put(TAG_BTN_VIRTICAL, arrVirtical);		
		_btnR.setTag(mapTag);
		
		// Positions the handles right away from the initial crop rect.
		arrangeButtons();
	}

	/**
	 * Centres each handle on its corner or edge midpoint by subtracting half its layout width and
	 * height from the target point. For crop (100,200,500,400) and a 40-pixel-wide handle, LT gets
	 * leftMargin 80 and CT gets 100 - 20 + 200 = 280. This depends on the handles having
	 * FrameLayout.LayoutParams with set sizes.
	 */
	public void arrangeButtons(){
		FrameLayout.LayoutParams param = null;
		
		param = (FrameLayout.LayoutParams)_btnLT.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2;
		param.topMargin = _cropRect.top - param.height/2;
		_btnLT.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnCT.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2 + _cropRect.width()/2;
		param.topMargin = _cropRect.top - param.height/2;
		_btnCT.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnRT.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2 + _cropRect.width();
		param.topMargin = _cropRect.top - param.height/2;
		_btnRT.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnL.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2;
		param.topMargin = _cropRect.top - param.height/2 + _cropRect.height()/2;
		_btnL.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnR.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2 + _cropRect.width();
		param.topMargin = _cropRect.top - param.height/2 + _cropRect.height()/2;
		_btnR.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnLB.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2;
		param.topMargin = _cropRect.top - param.height/2 + _cropRect.height();
		_btnLB.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnCB.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2 + _cropRect.width()/2;
		param.topMargin = _cropRect.top - param.height/2 + _cropRect.height();
		_btnCB.setLayoutParams(param);
		
		param = (FrameLayout.LayoutParams)_btnRB.getLayoutParams();
		param.leftMargin = _cropRect.left - param.width/2 + _cropRect.width();
		param.topMargin = _cropRect.top - param.height/2 + _cropRect.height();
		_btnRB.setLayoutParams(param);
	}
	
	/**
	 * Copies the bounds only; the crop rect and handles are not re-clamped or moved here.
	 */
	public void setFrameRect(Rect a_oRect){
		_frameRect.left = a_oRect.left;
		_frameRect.right = a_oRect.right;
		_frameRect.top = a_oRect.top;
		_frameRect.bottom = a_oRect.bottom;
	}
	
	/**
	 * Copies the coordinates with no clamping to the frame and no aspect adjustment, then moves
	 * the handles.
	 */
	public void setCropRect(Rect a_oRect){
		_cropRect.left = a_oRect.left;
		_cropRect.right = a_oRect.right;
		_cropRect.top = a_oRect.top;
		_cropRect.bottom = a_oRect.bottom;
		arrangeButtons();
	}
	
	/**
	 * Returns the live field, so a caller that edits it changes the view's crop rect without the
	 * handles following.
	 */
	public Rect getCropRect(){
		return _cropRect;
	}
	
	/**
	 * Returns the crop rect relative to the frame's top-left corner. With frame left 50, top 100
	 * and crop (150,200,450,500), the result is (100,100,400,400).
	 */
	public Rect getConvertedCropRect(){	
		Rect oRect = new Rect();
		oRect.left = _cropRect.left - _frameRect.left;
		oRect.right = _cropRect.right - _frameRect.left;
		oRect.top = _cropRect.top - _frameRect.top;
		oRect.bottom = _cropRect.bottom - _frameRect.top;
		
		return oRect;
	}
	/**
	 * Inverse of getConvertedCropRect: adds the frame's left and top offsets back to get view
	 * coordinates, then moves the handles.
	 */
	public void setConvertedCropRect(Rect a_oRect){
		_cropRect.left = a_oRect.left + _frameRect.left;
		_cropRect.right = a_oRect.right + _frameRect.left;
		_cropRect.top = a_oRect.top + _frameRect.top;
		_cropRect.bottom = a_oRect.bottom + _frameRect.top;
		arrangeButtons();
	}
	
	/**
	 * Hit-tests the touch against each handle's margin box, enlarged by BTN_EXTENED_AREA_SIZE, and
	 * records the touch as the start point for later moves.
	 */
	private void setSelect(MotionEvent event){
		Rect oRect = new Rect();
		// X is shifted by this view's own left margin, which requires the view's layout params to
		// be FrameLayout.LayoutParams; Y is used as given.
		final float nX = event.getX() - ((FrameLayout.LayoutParams)getLayoutParams()).leftMargin;
		final float nY = event.getY();
		FrameLayout.LayoutParams param = null;
		
		// Cleared first, so a touch that hits no handle leaves null, which moveBtn treats as
		// dragging the whole rectangle.
		_selectedBtn = null;
		param = (FrameLayout.LayoutParams)_btnLT.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnLT;
		}
		
		param = (FrameLayout.LayoutParams)_btnCT.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		// The edge-midpoint handles are skipped while invisible, which setMode does for every
		// fixed-ratio mode. The checks run without early exit, so when enlarged boxes overlap, the
		// last match in this order wins.
		if(_btnCT.getVisibility() == View.VISIBLE && oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnCT;
		}
		
		param = (FrameLayout.LayoutParams)_btnRT.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnRT;
		}
		
		param = (FrameLayout.LayoutParams)_btnR.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(_btnR.getVisibility() == View.VISIBLE && oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnR;
		}
		
		param = (FrameLayout.LayoutParams)_btnL.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(_btnL.getVisibility() == View.VISIBLE && oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnL;
		}

		param = (FrameLayout.LayoutParams)_btnLB.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnLB;
		}
		param = (FrameLayout.LayoutParams)_btnRB.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnRB;
		}
		param = (FrameLayout.LayoutParams)_btnCB.getLayoutParams();
		oRect.left = param.leftMargin - BTN_EXTENED_AREA_SIZE;
		oRect.right = param.leftMargin + param.width + BTN_EXTENED_AREA_SIZE;
		oRect.top = param.topMargin - BTN_EXTENED_AREA_SIZE;
		oRect.bottom = param.topMargin + param.height + BTN_EXTENED_AREA_SIZE;
		if(_btnCB.getVisibility() == View.VISIBLE && oRect.contains((int)nX, (int)nY)){
			_selectedBtn = _btnCB;
		}
		// Stored even when no handle was hit, because the whole-rectangle drag also measures its
		// offset from this point.
		_PrevPoint.x = (int) nX;
		_PrevPoint.y = (int) nY;
	}
	
	/**
	 * Applies one move step. Which edges change depends on the handle chosen at touch down. The
	 * result is then clamped to the frame, fitted to the aspect mode, and the handles are
	 * repositioned.
	 */
	private void moveBtn(MotionEvent event){
		int nX = (int) (event.getX() - ((FrameLayout.LayoutParams)getLayoutParams()).leftMargin);
		int nY = (int) event.getY();
		int dif = 0;
		
		// Whole-rectangle drag: all four edges shift by the same delta, and any overshoot is
		// shifted back so the size is kept. If the rectangle is larger than the frame, the later
		// left and top checks win.
		if(_selectedBtn == null){
			_cropRect.left += nX - _PrevPoint.x;
			_cropRect.right += nX - _PrevPoint.x;
			_cropRect.top += nY - _PrevPoint.y;
			_cropRect.bottom += nY - _PrevPoint.y;
		
			// For example, with frame right 800 and a drag that puts right at 830, right becomes
			// 800 and left moves back by 30.
			if(_cropRect.right > _frameRect.right){
				dif = _cropRect.right - _frameRect.right;
				_cropRect.right = _frameRect.right;
				_cropRect.left -= dif;
			}
			
			if(_cropRect.left < _frameRect.left){
				dif = _frameRect.left - _cropRect.left;
				_cropRect.left =  _frameRect.left;
				_cropRect.right +=  dif;
			}
			
			if(_cropRect.bottom > _frameRect.bottom){
				dif = _cropRect.bottom - _frameRect.bottom;
				_cropRect.bottom = _frameRect.bottom;
				_cropRect.top -= dif;
			}
			
			if(_cropRect.top < _frameRect.top){
				dif = _frameRect.top - _cropRect.top;
				_cropRect.top =  _frameRect.top;
				_cropRect.bottom +=  dif;
			}
			
		} else if(_selectedBtn == _btnLT){
			// Corner drags move two edges. Each moved edge is then held at least MIN_SIZE away
			// from its opposite edge, which stays fixed.
			_cropRect.left += nX - _PrevPoint.x;
			_cropRect.top += nY - _PrevPoint.y;
			
			if(_cropRect.left > _cropRect.right - MIN_SIZE){
				_cropRect.left = _cropRect.right - MIN_SIZE;
			}
			if(_cropRect.top > _cropRect.bottom - MIN_SIZE){
				_cropRect.top = _cropRect.bottom - MIN_SIZE;
			}
		} else if(_selectedBtn == _btnRT){
			_cropRect.right += nX - _PrevPoint.x;
			_cropRect.top += nY - _PrevPoint.y;
			
			if(_cropRect.right < _cropRect.left + MIN_SIZE){
				_cropRect.right = _cropRect.left + MIN_SIZE;
			}
			if(_cropRect.top > _cropRect.bottom - MIN_SIZE){
				_cropRect.top = _cropRect.bottom - MIN_SIZE;
			}
		} else if(_selectedBtn == _btnLB){
			_cropRect.left += nX - _PrevPoint.x;
			_cropRect.bottom += nY - _PrevPoint.y;
			
			if(_cropRect.left > _cropRect.right - MIN_SIZE){
				_cropRect.left = _cropRect.right - MIN_SIZE;
			}
			if(_cropRect.bottom < _cropRect.top + MIN_SIZE){
				_cropRect.bottom = _cropRect.top + MIN_SIZE;
			} 
		} else if(_selectedBtn == _btnRB){
			_cropRect.right += nX - _PrevPoint.x;
			_cropRect.bottom += nY - _PrevPoint.y;
			
			if(_cropRect.right < _cropRect.left + MIN_SIZE){
				_cropRect.right = _cropRect.left + MIN_SIZE;
			}
			if(_cropRect.bottom < _cropRect.top + MIN_SIZE){
				_cropRect.bottom = _cropRect.top + MIN_SIZE;
			}
		}else if(_selectedBtn == _btnL){
			_cropRect.left += nX - _PrevPoint.x;
			
			if(_cropRect.left > _cropRect.right - MIN_SIZE){
				_cropRect.left = _cropRect.right - MIN_SIZE;
			}
		} else if(_selectedBtn == _btnR){
			_cropRect.right += nX - _PrevPoint.x;
			
			if(_cropRect.right < _cropRect.left + MIN_SIZE){
				_cropRect.right = _cropRect.left + MIN_SIZE;
			}
		} else if(_selectedBtn == _btnCT){
			_cropRect.top += nY - _PrevPoint.y;
			
			if(_cropRect.top > _cropRect.bottom - MIN_SIZE){
				_cropRect.top = _cropRect.bottom - MIN_SIZE;
			}
		} else if(_selectedBtn == _btnCB){
			_cropRect.bottom += nY - _PrevPoint.y;
			
			if(_cropRect.bottom < _cropRect.top + MIN_SIZE){
				_cropRect.bottom = _cropRect.top + MIN_SIZE;
			}
		}
		
		// Edge drags can overshoot the frame. These clamps cut the rectangle instead of shifting
		// it, so the size can end up below MIN_SIZE near the frame border.
		if(_cropRect.right > _frameRect.right){
			_cropRect.right = _frameRect.right;
		}
		if(_cropRect.left < _frameRect.left){
			_cropRect.left =  _frameRect.left;
		}
		if(_cropRect.bottom > _frameRect.bottom){
			_cropRect.bottom = _frameRect.bottom;
		}
		if(_cropRect.top < _frameRect.top){
			_cropRect.top =  _frameRect.top;
		}
		
		// Runs after the frame clamp and before the handles move, so in fixed-ratio modes the
		// height from the drag decides the width.
		adjustCropRect(_e_mode);
		arrangeButtons();
		
		// Updated after applying the step, so the next MOVE event measures only its own delta.
		_PrevPoint.x = nX;
		_PrevPoint.y = nY;
	}
	
	/**
	 * Handles only down, up and move actions. Down selects a handle, up clears the selection, move
	 * drags, and any other action changes nothing here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int act = event.getAction();
		
		switch(act & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
			{
				setSelect(event);
			}
			break;
			
			case MotionEvent.ACTION_UP:{
				_selectedBtn = null;
			}
			break;
			
			case MotionEvent.ACTION_MOVE:{
				moveBtn(event);
			}
			break;
		}
		
		// The result comes from FrameLayout's own touch handling, which, since the view is
		// clickable, claims the gesture.
		return super.onTouchEvent(event);
	}

	/**
	 * Draws four half-transparent black bands between the frame and the crop rect. The top and
	 * bottom bands span the full frame width, while the left and right bands cover only the crop
	 * rect's height, so no area is shaded twice.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint	oPaint = new Paint();
		oPaint.setColor(Color.argb(128, 0, 0, 0));
		
		Rect oLeftGrayRect = new Rect(_frameRect.left, _cropRect.top, _cropRect.left, _cropRect.bottom);
		Rect oTopGrayRect = new Rect(_frameRect.left, _frameRect.top, _frameRect.right, _cropRect.top);
		Rect oRightGrayRect = new Rect(_cropRect.right, _cropRect.top, _frameRect.right, _cropRect.bottom);
		Rect oBottomGrayRect = new Rect(_frameRect.left, _cropRect.bottom, _frameRect.right, _frameRect.bottom);
		
		canvas.drawRect(oBottomGrayRect, oPaint);
		canvas.drawRect(oRightGrayRect, oPaint);
		canvas.drawRect(oTopGrayRect, oPaint);
		canvas.drawRect(oLeftGrayRect, oPaint);
	}

	/**
	 * In fixed-ratio modes, keeps the current height and recomputes the width. When the left-side
	 * corners are being dragged, the right edge is the anchor and the left edge moves; otherwise
	 * the left edge is the anchor. Free mode matches no case and leaves the rect unchanged.
	 */
	private void adjustCropRect(E_CROP_MODE a_eMode){
		float fWidth = 0.f;
		float fHeight = 0.f;
		float fRatio = 0.f;
		
		switch(a_eMode){
			case E_CROP_MODE_16_9:{
				fWidth = _cropRect.width();
				fHeight = _cropRect.height();
				
				// Float division: a height of 180 gives a width of 180 / 9 * 16 = 320.
				fWidth = fHeight / 9 * 16;
				
				// After anchoring, the rectangle is slid sideways if it crosses the frame on the
				// moving side, so its width is kept.
				if(_selectedBtn == _btnLT || _selectedBtn == _btnLB){
					_cropRect.left =  (_cropRect.right - (int)fWidth);
				
					if(_cropRect.left < _frameRect.left){
						int dif = _frameRect.left - _cropRect.left;
						_cropRect.left += dif;
						_cropRect.right += dif;
					}
					
				} else {
					_cropRect.right =  (_cropRect.left + (int)fWidth);
				
					if(_cropRect.right > _frameRect.right){
						int dif = _cropRect.right - _frameRect.right;
						_cropRect.left -= dif;
						_cropRect.right -= dif;
					}
				}
				
				// If the derived width is still wider than the frame, the width is set to the
				// frame's width and the height is recomputed from it. For example, with a frame
				// 1000 wide, height 720 gives width 1280, so the width becomes 1000 and the bottom
				// is set to top + 562.
				if(_cropRect.width() > _frameRect.width()){
					_cropRect.left = _frameRect.left;
					_cropRect.right = _frameRect.right;
					fRatio = _cropRect.width() / 16.f;
					_cropRect.bottom = (int) (_cropRect.top + fRatio * 9);
				}			
			}
			break;
			
			case E_CROP_MODE_4_6:{
				fWidth = _cropRect.width();
				fHeight = _cropRect.height();
				
				// For a 4:6 ratio, a height of 300 gives a width of 300 / 6 * 4 = 200.
				fWidth = fHeight / 6 * 4;
				
				if(_selectedBtn == _btnLT || _selectedBtn == _btnLB){
					_cropRect.left =  (_cropRect.right - (int)fWidth);
				
					if(_cropRect.left < _frameRect.left){
						int dif = _frameRect.left - _cropRect.left;
						_cropRect.left += dif;
						_cropRect.right += dif;
					}
					
				} else {
					_cropRect.right =  (_cropRect.left + (int)fWidth);
				
					if(_cropRect.right > _frameRect.right){
						int dif = _cropRect.right - _frameRect.right;
						_cropRect.left -= dif;
						_cropRect.right -= dif;
					}
				}
				
				if(_cropRect.width() > _frameRect.width()){
					_cropRect.left = _frameRect.left;
					_cropRect.right = _frameRect.right;
					fRatio = _cropRect.width() / 4.f;
					_cropRect.bottom = (int) (_cropRect.top + fRatio * 6);
				}			
			}
			break;
			
			case E_CROP_MODE_5_7:{
				fWidth = _cropRect.width();
				fHeight = _cropRect.height();
				
				fWidth = fHeight / 7 * 5;

				if(_selectedBtn == _btnLT || _selectedBtn == _btnLB){
					_cropRect.left =  (_cropRect.right - (int)fWidth);
				
					if(_cropRect.left < _frameRect.left){
						int dif = _frameRect.left - _cropRect.left;
						_cropRect.left += dif;
						_cropRect.right += dif;
					}
					
				} else {
					_cropRect.right =  (_cropRect.left + (int)fWidth);
				
					if(_cropRect.right > _frameRect.right){
						int dif = _cropRect.right - _frameRect.right;
						_cropRect.left -= dif;
						_cropRect.right -= dif;
					}
				}
				
				if(_cropRect.width() > _frameRect.width()){
					_cropRect.left = _frameRect.left;
					_cropRect.right = _frameRect.right;
					fRatio = _cropRect.width() / 5.f;
					_cropRect.bottom = (int) (_cropRect.top + fRatio * 7);
				}			
			}
			break;
			
			case E_CROP_MODE_8_10:{
				fWidth = _cropRect.width();
				fHeight = _cropRect.height();
				
				fWidth = fHeight / 10 * 8;

				if(_selectedBtn == _btnLT || _selectedBtn == _btnLB){
					_cropRect.left =  (_cropRect.right - (int)fWidth);
				
					if(_cropRect.left < _frameRect.left){
						int dif = _frameRect.left - _cropRect.left;
						_cropRect.left += dif;
						_cropRect.right += dif;
					}
					
				} else {
					_cropRect.right =  (_cropRect.left + (int)fWidth);
				
					if(_cropRect.right > _frameRect.right){
						int dif = _cropRect.right - _frameRect.right;
						_cropRect.left -= dif;
						_cropRect.right -= dif;
					}
				}
				
				if(_cropRect.width() > _frameRect.width()){
					_cropRect.left = _frameRect.left;
					_cropRect.right = _frameRect.right;
					fRatio = _cropRect.width() / 8.f;
					_cropRect.bottom = (int) (_cropRect.top + fRatio * 10);
				}			
			}
			break;
			
			case E_CROP_MODE_1_1:{
				fWidth = _cropRect.width();
				fHeight = _cropRect.height();
				
				// For a square, the width equals the height; the steps after this match the other
				// modes.
				fRatio = fHeight / 1;
				
				fWidth = fRatio * 1;
				
				if(_selectedBtn == _btnLT || _selectedBtn == _btnLB){
					_cropRect.left =  (_cropRect.right - (int)fWidth);
				
					if(_cropRect.left < _frameRect.left){
						int dif = _frameRect.left - _cropRect.left;
						_cropRect.left += dif;
						_cropRect.right += dif;
					}
					
				} else {
					_cropRect.right =  (_cropRect.left + (int)fWidth);
				
					if(_cropRect.right > _frameRect.right){
						int dif = _cropRect.right - _frameRect.right;
						_cropRect.left -= dif;
						_cropRect.right -= dif;
					}
				}
				
				if(_cropRect.width() > _frameRect.width()){
					_cropRect.left = _frameRect.left;
					_cropRect.right = _frameRect.right;
					fRatio = _cropRect.width() / 1;
					_cropRect.bottom = (int) (_cropRect.top + fRatio * 1);
				}			
			}
			break;
		}
	}
	
	/**
	 * Stores the mode, sets which handles are visible, then fits the current rect to the new ratio
	 * and moves the handles.
	 */
	public void setMode(E_CROP_MODE a_eMode){
		_e_mode = a_eMode;
		switch(_e_mode){
			case E_CROP_MODE_FREE:{
				_btnL.setVisibility(View.VISIBLE);
				_btnR.setVisibility(View.VISIBLE);
				_btnCT.setVisibility(View.VISIBLE);
				_btnCB.setVisibility(View.VISIBLE);
			}
			break;
			
			case E_CROP_MODE_16_9:
			case E_CROP_MODE_4_6:
			case E_CROP_MODE_5_7:
			case E_CROP_MODE_8_10:
			case E_CROP_MODE_1_1:{
				// Fixed ratios allow resizing only from the corners. The hidden edge handles are
				// also skipped by the hit test in setSelect.
				_btnL.setVisibility(View.INVISIBLE);
				_btnR.setVisibility(View.INVISIBLE);
				_btnCT.setVisibility(View.INVISIBLE);
				_btnCB.setVisibility(View.INVISIBLE);
			}
			break;
		}
		
		// adjustCropRect reads _selectedBtn here, which is null unless a drag is in progress, so a
		// mode change usually keeps the left edge and moves the right edge.
		adjustCropRect(_e_mode);
		arrangeButtons();
	}
	
}
