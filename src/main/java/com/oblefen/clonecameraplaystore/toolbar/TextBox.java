/*
 * Renders a string into a large off-screen bitmap and shows it as a movable overlay whose
 * placement comes entirely from an image matrix. Gesture callbacks come in pairs: onPintchStart
 * before onPintchDetected, onRotationStart before onRotation, and onTouchDown before onTouchMove.
 * Every matrix rebuild reads the shared _oImagePosition, _fBaseScale, _fCurScale and _fCurAngle.
 * setText draws the text and, when asked, fixes the base scale and size limits, while the colour,
 * alignment and typeface setters redraw through it without rescaling. A timer keeps invalidating
 * the view so onDraw redraws a dashed border with a shifting phase.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_NAVIGATION_BAR_BTN;

import java.util.Timer;
import java.util.TimerTask;

public class TextBox extends ImageView {

	/**
	 * Target width in pixels of the rendered bitmap; setText picks a paint size so the whole
	 * string's bounds come out about this wide, or half that for a one-character string.
	 */
	static final float MAX_IMAGE_SIZE = 1280.0f;
	Timer				_timer = null;
	String				_oString = null;
	
	/**
	 * Finger spacing when the pinch began; onPintchDetected divides by it, so onPintchStart must
	 * run first.
	 */
	float		_InitDist = 0;
	
	int		    _nBorderPhase = 0;
	Point		_oTouchGap = null;	
	Point		_oPrevPoint = null;	
	/**
	 * Accumulated drag offset in view pixels; every matrix rebuild translates by it, so it must
	 * move in step with _TextMatrix.
	 */
	public Point		_oImagePosition = null;	
	/**
	 * Set when a pinch ends so the next move resets the previous point instead of jumping by how
	 * far the remaining finger travelled.
	 */
	boolean		_bJustendPinch = false;
	
	boolean		_duringPintch = false;		
	float		_fCurScale = 1.0f;
	public float		_fBaseScale = 1.0f;
	public float		_fCurAngle = 0.0f;
	float		_fInitAngle = 0.0f;;
	float		_fPrevAngle = 0.0f;
	
	public Matrix	_TextMatrix = null;
	
	float		_fBitmapWidth = 0.0f;
	float		_fBitmapHeight = 0.0f;
	
	/**
	 * Display size limits; setImageBitmap with scaling replaces them with 0.2x and 2x of the
	 * text's measured size.
	 */
	float		_fMinTextWidth = 30.0f;
	float		_fMaxTextWidth = 480.0f;
	float		_fMinTextHeight = 30.0f;
	float		_fMaxTextHeight = 480.0f;	
	
	float		_fMax_Scale = 2.0f;
	float		_fMin_Scale = 0.2f;
	
	float		_fInitTextWidth = 0.0f;
	float		_fInitTextHeight = 0.0f;
	
	int WIDTH_MARGIN = 10;
	int HEIGHT_MARGIN = 10;
	
	Paint.Align	_align = Paint.Align.CENTER;
	float		_textSize = 10.0f;
	int			_color = Color.WHITE;
	Typeface	_fontFace = Typeface.DEFAULT;
	
	public TextBox(Context context) {
		super(context);

		initialize();
	}

	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}	
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {		
		super.setLayoutParams(params);
	}
	
	/**
	 * With a_bScale, the base scale maps the bitmap back to the text's measured size, e.g.
	 * measured width 200 over a 1280-wide bitmap gives 0.15625, and width limits become 40..400;
	 * postScale multiplies onto whatever _TextMatrix already holds.
	 */
	public void setImageBitmap(Bitmap a_bmp, boolean a_bScale) {
		super.setImageBitmap(a_bmp);
		
		_fBitmapWidth = a_bmp.getWidth();
		_fBitmapHeight = a_bmp.getHeight();
		
		if (a_bScale) {
			_fBaseScale = (_fInitTextWidth/_fBitmapWidth);
			_TextMatrix.postScale(_fBaseScale, _fBaseScale);
			
			_fMinTextWidth =  _fInitTextWidth * _fMin_Scale;
			_fMaxTextWidth = _fInitTextWidth * _fMax_Scale;
			_fMinTextHeight =  _fInitTextHeight * _fMin_Scale;
			_fMaxTextHeight = _fInitTextHeight * _fMax_Scale;
		}
	
		setImageMatrix(_TextMatrix);
	}
	
	/**
	 * Reads DataManager._fontItems and DataManager._edittingImage, so both must be populated
	 * before a TextBox is constructed.
	 */
	protected void initialize() {
		_fontFace = DataManager._fontItems.get(0)._type;
		NavigationBar Navi = NavigationBar.getInstance();
		Navi.setBtnEnable(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_DONE, true);
		
		_oImagePosition = new Point();
		_TextMatrix = new Matrix();
		_oPrevPoint = new Point();
		_oTouchGap = new Point();
		setScaleType(ScaleType.MATRIX);
		
		_fMaxTextWidth = DataManager._edittingImage.getWidth();
		
		// animate the dashed border by advancing its phase periodically
		_timer = new Timer();
		final Handler oHandler = new Handler();
		final TextBox box = this;
		TimerTask oTask = new TimerTask() {
			@Override
			public void run() {
				_nBorderPhase++;
				
				if (_nBorderPhase > 50) {
					_nBorderPhase = 0;
				}
				// Invalidate is posted through the Handler made on the constructing thread, not
				// called on the Timer's background thread.
				oHandler.post(new Runnable() {
					@Override
					public void run() {						
						box.invalidate();
					}
				});
			}
		};
		// Runs at once and then every 100 ms, so the phase wraps about every five seconds.
		_timer.schedule(oTask, 0, 100);		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the repeating task; otherwise the timer keeps posting invalidates for a detached
		// view.
		_timer.cancel();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint oPaint = new Paint();
		oPaint.setStyle(Style.STROKE);
		oPaint.setColor(Color.BLACK);
		oPaint.setStrokeWidth(2.0f);
		Rect oRect = new Rect();		
		
		// Bitmap bounds plus margins in bitmap pixels, then scaled to screen; e.g. a 1280x200
		// bitmap at 0.15625 gives left -1 and right 201 after int truncation.
		oRect.top = -HEIGHT_MARGIN;
		oRect.left = -WIDTH_MARGIN;
		oRect.right = (int)_fBitmapWidth+WIDTH_MARGIN;
		oRect.bottom = (int)_fBitmapHeight+HEIGHT_MARGIN;
		Matrix oMatrix = new Matrix();
		if (_duringPintch == false) {
			oRect.left = (int)(oRect.left * _fBaseScale);
			oRect.top =  (int)(oRect.top * _fBaseScale);
			oRect.right =  (int)(oRect.right * _fBaseScale);
			oRect.bottom =  (int)(oRect.bottom * _fBaseScale);
		} else {
			oRect.left = (int)(oRect.left * (_fCurScale*_fBaseScale));
			oRect.top =  (int)(oRect.top * (_fCurScale*_fBaseScale));
			oRect.right =  (int)(oRect.right * (_fCurScale*_fBaseScale));
			oRect.bottom =  (int)(oRect.bottom * (_fCurScale*_fBaseScale));
		}
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		
		// Rotate about the rectangle centre, then add the drag offset and layout margins, because
		// canvas.setMatrix replaces the canvas transform.
		oMatrix.postRotate(_fCurAngle, (oRect.right+oRect.left)/2, (oRect.top+oRect.bottom)/2);
		oMatrix.postTranslate(_oImagePosition.x, _oImagePosition.y);
		oMatrix.postTranslate(lp.leftMargin, lp.topMargin);
		canvas.setMatrix(oMatrix);
		
		float[] aPatternArray = new float[2];
		aPatternArray[0] = 5;
		aPatternArray[1] = 5;
		
		// Solid black stroke under a white 5-on/5-off dash, so the advancing phase shows moving
		// dashes against a dark backing.
		canvas.drawRect(oRect, oPaint);
		oPaint.setColor(Color.WHITE);
		oPaint.setPathEffect(new DashPathEffect(aPatternArray, _nBorderPhase));
		canvas.drawRect(oRect, oPaint);		
	}
	
	public void onPintchStart(MotionEvent event) {
		_InitDist = getDistance(event);
		
	}

	public void onPintchDetected(MotionEvent event) {	
		_duringPintch = true;
		
		float fDistance = getDistance(event);		
		// Ratio of current to initial finger spacing, e.g. 150 over 100 gives 1.5.
		_fCurScale = fDistance / _InitDist;
		
		Bitmap oBmp = ((BitmapDrawable)getDrawable()).getBitmap();
		if ((oBmp.getWidth()*_fCurScale*_fBaseScale) < _fMinTextWidth) {	
			_fCurScale = (_fMinTextWidth/oBmp.getWidth()) / _fBaseScale;
		}		
		if (oBmp.getHeight()*_fCurScale*_fBaseScale < _fMinTextHeight) {			
			_fCurScale = (_fMinTextHeight/oBmp.getHeight()) / _fBaseScale;
		}		
		
		// Max checks run after the min checks, so they win when the bounds conflict.
		if (oBmp.getWidth()*_fCurScale*_fBaseScale > _fMaxTextWidth) {
			_fCurScale = (_fMaxTextWidth/oBmp.getWidth()) / _fBaseScale;
		}		
		if (oBmp.getHeight()*_fCurScale*_fBaseScale > _fMaxTextHeight) {			
			_fCurScale = (_fMaxTextHeight/oBmp.getHeight()) / _fBaseScale;
		}		
		// Rebuilt from scratch: rotate about the unscaled bitmap centre, scale, then translate by
		// the drag offset.
		_TextMatrix.setRotate(_fCurAngle, oBmp.getWidth()/2, oBmp.getHeight()/2);
		_TextMatrix.postScale(_fCurScale*_fBaseScale, _fCurScale*_fBaseScale);
		_TextMatrix.postTranslate(_oImagePosition.x, _oImagePosition.y);
		setImageMatrix(_TextMatrix);
	}
	
	public void onPintchEnd(MotionEvent event) {
		_duringPintch = false;
		// Commits the pinch by folding the live factor into the base scale.
		_fBaseScale = _fCurScale*_fBaseScale;	
		_InitDist = 0;
		
		_bJustendPinch = true;
	}

	public void onTouchDown(MotionEvent event) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		_oTouchGap.x = (int) ( event.getX(0) -lp.leftMargin);
		_oTouchGap.y = (int) ( event.getY(0) - lp.topMargin);
		_oPrevPoint.x = (int) event.getX(0);
		_oPrevPoint.y = (int) event.getY(0);
	}

	public void onTouchMove(MotionEvent event) {
		// After a pinch the previous point is stale, so the first move yields a zero delta.
		if (_bJustendPinch) {
			_oPrevPoint.x = (int) event.getX(0);
			_oPrevPoint.y = (int) event.getY(0);
		}
		
		int nCurX = (int) event.getX(0);
		int nCurY = (int) event.getY(0);

		// The delta goes into both the matrix and _oImagePosition, so later pinch and rotate
		// rebuilds keep the position; e.g. (100,100) to (110,95) shifts by (10,-5).
		_TextMatrix.postTranslate((nCurX-_oPrevPoint.x), (nCurY-_oPrevPoint.y));
		_oImagePosition.x += (nCurX-_oPrevPoint.x);
		_oImagePosition.y += (nCurY-_oPrevPoint.y);

		setImageMatrix(_TextMatrix);
		
		_oPrevPoint.x = nCurX;
		_oPrevPoint.y = nCurY;
		
		_bJustendPinch = false;
	}

	public void onTouchEnd(MotionEvent event) {
		_bJustendPinch = false;
	}
	
	public void onRotationStart(float a_fAngle) {
		_fInitAngle = a_fAngle;
		_fPrevAngle = a_fAngle;	
	}
	
	public void onRotation(float a_fAngle) {
		Bitmap oBmp = ((BitmapDrawable)getDrawable()).getBitmap();
		// Adds only the change since the last callback, e.g. 30 to 35 degrees adds 5, so earlier
		// rotation totals carry over.
		_fCurAngle += (a_fAngle-_fPrevAngle);
		_TextMatrix.reset();
		_TextMatrix.postRotate(_fCurAngle, oBmp.getWidth()/2, oBmp.getHeight()/2);
		_TextMatrix.postScale(_fCurScale*_fBaseScale, _fCurScale*_fBaseScale);
		_TextMatrix.postTranslate(_oImagePosition.x, _oImagePosition.y);
		setImageMatrix(_TextMatrix);
		
		_fPrevAngle = a_fAngle;			
	}
	
	public void onRotationEnd(float a_fAngle) {
		_fInitAngle = 0;
	}

	/**
	 * Redraws the stored string at the stored size with scaling off, so the current placement
	 * matrix is kept.
	 */
	public void setColor(int a_nColor) {
		_color = a_nColor;
		setText(_oString, _textSize, _align, false);
	}

	public int getColor() {
		return _color;
	}

	public Align getAlign() {	
		return _align;
	}

	public void setAlign(Align a_Align) {
		setText(_oString, _textSize, a_Align, false);	
	}

	public void setTypeface(Typeface a_FontType) {
		_fontFace = a_FontType;
		setText(_oString, _textSize, _align, false);
	}
	
	public Typeface getTypeface() {
		return _fontFace;
	}
	
	public void setText(String a_oString) {
		setText(a_oString, _textSize, _align, true);
	}
	
	/**
	 * Needs at least two pointers in the event.
	 */
	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}	
	
	/**
	 * Recycles the old bitmap, records the text's natural width (longest line) and height at
	 * a_fTextSize, then redraws it enlarged to about MAX_IMAGE_SIZE wide.
	 */
	public void setText(String a_oString, float a_fTextSize, Align a_Align, boolean b_ScaleFit) {
		BitmapDrawable oPrevDrawable = (BitmapDrawable)getDrawable();
		if (oPrevDrawable != null) {
			oPrevDrawable.getBitmap().recycle();
		}		
		
		_oString = a_oString;
		_textSize = a_fTextSize;
		_align = a_Align;
		Paint oPaint = new Paint();
		oPaint.setAntiAlias(true);		
		oPaint.setTypeface(_fontFace);
		oPaint.setTextSize(a_fTextSize);
		oPaint.setTextAlign(Align.LEFT);
		oPaint.setColor(_color);		

		Rect oTextBounds = new Rect();
		Rect oOriginalBounds = new Rect();
		oPaint.getTextBounds(a_oString, 0, a_oString.length(), oOriginalBounds);
		
		_fInitTextWidth = getTextWidth(getLogestLineString(), oPaint);
		_fInitTextHeight = getTextHeight(a_oString, oPaint);
		// E.g. whole-string bounds 200 wide give 6.4, so size 20 renders at 128; the size is
		// truncated to int before multiplying.
		float fScale = MAX_IMAGE_SIZE/oOriginalBounds.width();
		if (a_oString.length() < 2) {
			fScale *= 0.5f;
		}		
		
		oPaint.setTextSize((int)a_fTextSize*fScale);
		
		oPaint.getTextBounds(a_oString, 0, a_oString.length(), oTextBounds);		
		
		Bitmap oTextImage = Bitmap.createBitmap( (int)getTextWidth(getLogestLineString(), oPaint), (int)getTextHeight(a_oString, oPaint), Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oTextImage);

		
		// Negated bounds put the first line's ink at the bitmap's top-left, since bounds.top is
		// negative above the baseline.
		drawMultiLineText(a_oString, -oTextBounds.left, -oTextBounds.top, oPaint, oCanvas, a_Align);
		
		setImageBitmap(oTextImage, b_ScaleFit);
		setBackgroundColor(Color.TRANSPARENT);
		
		// Copies the editing image's layout params so the box covers the same area; onDraw and
		// onTouchDown read these margins.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)DataManager._edittingImage.getLayoutParams();
		this.setLayoutParams(lp);		
	}
	
	
	void drawMultiLineText(String text,float x,float y, Paint paint, Canvas canvas,Align a_Align)
	{
		String[] lines = text.split("\n");
		Rect oTextBounds = new Rect();
		paint.getTextBounds(lines[0],0, lines[0].length(), oTextBounds);
		
		float txtSize =oTextBounds.height();
		float longestTextWidth = paint.measureText(getLogestLineString());
		
	    if (paint.getStyle() ==Style.FILL_AND_STROKE || paint.getStyle() == Style.STROKE)
	    {
	        txtSize += paint.getStrokeWidth();
	    }
	    float TextWidth = 0;
	    float lineSpace = paint.descent();
	    for (int i = 0; i < lines.length; ++i)
	    {
	        if (a_Align == Align.LEFT) {
	        	canvas.drawText(lines[i], x , y + (txtSize+lineSpace) * i, paint);
	        } else if (a_Align == Align.CENTER){
	        	TextWidth = paint.measureText(lines[i]);
	        	canvas.drawText(lines[i], x+(longestTextWidth-TextWidth)*0.5f , y + (txtSize+lineSpace) * i, paint);
	        } else if (a_Align == Align.RIGHT){
	        	TextWidth = paint.measureText(lines[i]);
	        	canvas.drawText(lines[i], x+longestTextWidth-TextWidth , y + (txtSize+lineSpace) * i, paint);
	        }
	    }
	}
	
	/**
	 * Chooses the widest line under a default Paint, not the styled one, so it can differ from the
	 * widest in the actual font; ties keep the earlier line.
	 */
	String getLogestLineString() {
		String[] lines = _oString.split("\n");
		
		Paint oPaint = new Paint();
		float fPrevWidth = 0.0f;
		int idx =0;
		for (int i=0;  i < lines.length; i++) {
			if (oPaint.measureText(lines[i]) > fPrevWidth) {
				idx = i;
				fPrevWidth = oPaint.measureText(lines[i]);
			}
		}		
		
		return lines[idx];		
	}

	float getTextWidth(String a_Text, Paint a_oPaint) {
		Rect oRect = new Rect();
		a_oPaint.getTextBounds(a_Text, 0, a_Text.length(), oRect);
		
		return oRect.width();
	}
	
	/**
	 * Line count times the whole string's ink height plus descent; three lines of height 40 with
	 * descent 10 give 150.
	 */
	float getTextHeight(String a_Text,Paint a_oPaint){
		String[] lines = a_Text.split("\n");
		Rect oTextBounds = new Rect();
		a_oPaint.getTextBounds(a_Text, 0, a_Text.length(), oTextBounds);
		
		float txtSize = oTextBounds.height() + a_oPaint.descent();
		
		return lines.length* txtSize;
	}
}
