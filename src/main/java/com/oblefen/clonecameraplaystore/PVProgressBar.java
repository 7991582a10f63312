/*
 * Draws a pill-shaped hold-to-confirm bar: progressUp fills it in steps every 40 ms, progressDown
 * drains it, and progressStop resets it to empty. A Handler adds the current step, clamps to
 * 0..100, tells the listener and plays a sound when the bar becomes full or empty, and asks for a
 * redraw. onMeasure builds the outline path and text positions for the current size. onDraw
 * composes the fill into a cached pixel copy of the background and draws a prompt chosen by
 * progress and direction. Progress, step and both prompt strings are static, so all instances
 * share them.
 */
package com.oblefen.clonecameraplaystore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DrawAllocation")
public class PVProgressBar extends View {
	private static final String TAG = "PVProgressBar"; 
	
	/**
	 * Alpha 178 (0xB2), the same as the back and white colors; fillColor places it above an RGB
	 * value.
	 */
	private static final int opacity = 178;
	private static final int fillColor = (opacity << 24) | 0xf9ac04;
	private static final int backColor = 0xb2000000;
	private static final int whiteColor = 0xb2ffffff;
	
	private int mPosStart = 0;
	private int mPosEnd = 0;
	/**
	 * Static, so every bar reads and changes the same progress and step.
	 */
	private static int mProgress = 0;
	private static int mStep = 0;	
	/**
	 * Pixel copies of the filled outline and of one full cap circle, rebuilt in onDraw after
	 * onMeasure clears them.
	 */
	private int[] mBMPBack = null;
	private int[] mBMPCap = null;
	
	private static String mTextPress = null;
	private static String mTextRelease = null;
	private Point mTextPressPos = null;
	private Point mTextReleasePos = null;
	
	private int width = 0;
	private int height = 0;
	private Context _context;
	/**
	 * Percent added per tick, scaled by DataManager.scaleFactor in init; e.g. 8 goes 0, 8, ...,
	 * 96, then 104 clamps to 100 on the 13th tick, about 520 ms.
	 */
	private int defaultStep = 8;
	private int defaultTextSize = 13;
	
	// timer control
	Handler mTimerHandler = null;
	boolean mIsRunning = false;
	
	private PVProgressBarListener _listener = null;
	
	public void setListener(PVProgressBarListener a_Listener)
	{
		_listener = a_Listener;
	}
		
	public PVProgressBar(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	public PVProgressBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init(context);
	}
	
	Path mPath = null;
	
	private void init(Context context)
	{
		_context = context;
		this.setBackgroundColor(0x00000000);
		
		mTextPress = getResources().getString(R.string.mask_hold);
		mTextRelease = getResources().getString(R.string.mask_release);
		
		defaultTextSize = (int)DataManager.dpToPx(11.0f, getResources());
		
		defaultStep = (int)(defaultStep*DataManager.scaleFactor);
		
		mTimerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// When not running a tick only refreshes the view, as after progressStop.
				if(!mIsRunning) {
					invalidate();
				} else {
					mProgress += mStep;
					
					// Clamped before the end checks, so an overshoot still counts as exactly full
					// or empty.
					if(mProgress > 100) {
						mProgress = 100;
					}
					if(mProgress < 0) {
						mProgress = 0;
					}
					
					// Full fires complete and empty fires cancel; a drain that starts at 0 cancels
					// on its first tick.
					if(mProgress >= 100) {
						if(_listener != null) _listener.onDidProgressComplete(PVProgressBar.this);
						SndManager.sharedManager().playSoundAtIdx(_context, ENUMER.SND_TAG_BIFF);
					} else if(mProgress <= 0) {
						if(_listener != null) _listener.onDidProgressCancel(PVProgressBar.this);
						SndManager.sharedManager().playSoundAtIdx(_context, ENUMER.SND_TAG_BIFF);
					}
					invalidate();
					
					// Schedules another tick until the bar is full when filling, or empty when
					// draining.
					if( (mStep > 0 && mProgress != 100) || (mStep <= 0 && mProgress != 0) ) {
						mTimerHandler.sendEmptyMessageDelayed(0, 40);
					}
				}
			}			
		};
	}
	
	public void progressUp()
	{
		// Calls are ignored while the view is INVISIBLE; dropping pending ticks first keeps a
		// single chain running.
		if(getVisibility() != INVISIBLE)
		{
			mTimerHandler.removeMessages(0);
			mIsRunning = true;
			mStep = defaultStep;
			mTimerHandler.sendEmptyMessage(0);
		}
	}
	
	public void progressDown()
	{
		if(getVisibility() != INVISIBLE)
		{
			mTimerHandler.removeMessages(0);
			mIsRunning = true;
			mStep = -defaultStep;
			mTimerHandler.sendEmptyMessage(0);
		}
	}
	
	public void progressStop()
	{
		if(getVisibility() != INVISIBLE)
		{
			mTimerHandler.removeMessages(0);
			mIsRunning = false;
			mStep = 0;
			// Resets to empty without firing the cancel callback; the queued tick only redraws
			// because mIsRunning is false.
			mProgress = 0;
			mTimerHandler.sendEmptyMessage(0);
		}
	}
	
	public int getProgress()
	{
		return mProgress;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		mBMPBack = null;	// made again at this size on the next draw
		mBMPCap = null;
		
        // round rect
        
        mPath = new Path();
        RectF oval = new RectF();
        
        // for both arcs
        mPosStart = height/2;
        mPosEnd = width - mPosStart;
 
        // left side
        oval.set(1, 1, height-1, height-1);
        mPath.addArc(oval, 90f, 180f);
        // top segment of path
        mPath.lineTo(mPosEnd, 1);
        // right side
        oval.set(width-(height-1), 1, width-1, height-1);
        mPath.addArc(oval, -90f, 180f);
        // bottom segment of path
        mPath.lineTo(mPosStart, height-1);
        
        // layout text
        Paint paint = new Paint();
        paint.setTextSize(defaultTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(mTextPress, 0, mTextPress.length(), bounds);
        mTextPressPos = new Point();
        mTextPressPos.x = (width - bounds.width())/2;
        // bounds.top is the negative height above the baseline, so subtracting it turns the
        // vertically centered box into a baseline y.
        mTextPressPos.y = (height - bounds.height())/2 - bounds.top;
        paint.getTextBounds(mTextRelease, 0, mTextRelease.length(), bounds);
        mTextReleasePos = new Point();
        mTextReleasePos.x = (width - bounds.width())/2;
        mTextReleasePos.y = (height - bounds.height())/2 - bounds.top;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before a nonzero size has been measured.
		if (width == 0 || height == 0) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(154);
				
    	int[] buffer;
    	
    	// The pill in backColor is rasterized once per measured size.
    	if(mBMPBack == null) {
    		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas(bmp);
    		
            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            c.drawPath(mPath, paint);

            mBMPBack = new int[width*height];
            bmp.getPixels(mBMPBack, 0, width, 0, 0, width, height);
            bmp.recycle();
    	}
    	
    	// The cap is a fillColor circle of diameter height-2, matching the 1 px inset of the
    	// outline.
    	if(mBMPCap == null) {
    		int capWidth = height-2;
    		int capRadius = capWidth / 2;
    		Bitmap bmp = Bitmap.createBitmap(capWidth, capWidth, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas(bmp);
    		
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(capRadius, capRadius, capRadius, paint);
            
            mBMPCap = new int[capWidth*capWidth];
            bmp.getPixels(mBMPCap, 0, capWidth, 0, 0, capWidth, capWidth);
            bmp.recycle();
    	}
        
        // draw progress to temporary bitmap and copy to canvas
        buffer = mBMPBack.clone();
        
       	if(mProgress > 0) {
	        // Fill length in pixels; e.g. width 300 and height 60 put the arcs at 30 and 270, so
	        // 50 percent is 120.
	        int length = (mPosEnd - mPosStart)*mProgress/100;
	        
	        // add both caps
	        int capWidth = height-2;
	        int capRadius = capWidth/2;
	        int trg_offset, src_offset, src_offset2;
	        // Each cap row i goes to bar row i+1 from column 1. The left half stays at the start,
	        // the right half shifts by capRadius plus length, and transparent cap pixels keep the
	        // background. In the 300 by 60 example the cap is 58 wide, so at 50 percent the left
	        // half covers columns 1 to 29, the fill 30 to 149 and the right half 150 to 178.
	        for(int i = 0; i < capWidth; i++) {
	        	// left and right cap halves of this row
	        	trg_offset = (i+1)*width + 1; 
	        	src_offset = i*capWidth;
	        	src_offset2 = i*capWidth + capRadius;
	        	for(int x = 0; x < capRadius; x++) {
		        	int val;
	        		val = mBMPCap[src_offset + x];
	        		if(val != 0) buffer[trg_offset + x] = val;
		        	
	        		val = mBMPCap[src_offset2 + x];
	        		if(val != 0) buffer[trg_offset + capRadius + length + x] = val;
	        	}
	        	
	        	// fill between the caps
	        	for(int x = 0; x < length; x++) {
	        		buffer[trg_offset + capRadius + x] = fillColor;
	        	}
	        }
        }
       
        canvas.drawBitmap(buffer, 0, width, 0, 0, width, height, true, paint);
        
        // draw text
        paint.setColor(0xffffffff);
        paint.setTextSize(defaultTextSize);
        
        // Empty shows the press prompt and full the release prompt; in between, a positive step
        // shows press and any other step shows release.
        if(mProgress == 0) {
        	canvas.drawText(mTextPress, mTextPressPos.x, mTextPressPos.y, paint);
        } else if(mProgress == 100) {
        	canvas.drawText(mTextRelease, mTextReleasePos.x, mTextReleasePos.y, paint);
        } else {
        	if(mStep > 0)
        		canvas.drawText(mTextPress, mTextPressPos.x, mTextPressPos.y, paint);
        	else
        		canvas.drawText(mTextRelease, mTextReleasePos.x, mTextReleasePos.y, paint);
        }
        
        // draw border
        paint.setColor(whiteColor);
        // The same path stroked 2 px wide in translucent white borders the bar.
        paint.setStyle(Paint.Style.STROKE );
        paint.setStrokeWidth(2);
        canvas.drawPath(mPath, paint);
	}
	
	/**
	 * Told when a running bar becomes full or empty.
	 */
	public interface PVProgressBarListener
	{
		void onDidProgressComplete(PVProgressBar a_Progress);
		void onDidProgressCancel(PVProgressBar a_Progress);
	}
}
