/*
 * Shows a full-screen dimmed overlay with a centered bar, built from a left cap, a stretched body
 * and a right cap, plus a percent label that rides near the bar's end. A caller attaches it with
 * showProgress and then feeds targets through updateProgressTo. The Handler built in
 * initializeViews moves the shown value one percent every 30 ms toward the target, and setProgress
 * resizes the body and moves the end cap and label to match. When the value reaches 100 the
 * delegate is told and the value is parked at -1, so later targets of 0 or more leave it unmoved
 * until showProgress sets it back to 0.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class PVProgress extends FrameLayout {

	/**
	 * Single shared overlay handed out by getInstance; the constructor stays public, so other
	 * instances can still be made.
	 */
	public static PVProgress sInstance = null;
	
	/**
	 * Value now shown; -1 after a run reaches 100, which keeps the stepping Handler idle until
	 * showProgress sets it to 0.
	 */
	public int _nCurrentProgress = 8;
	private int	_nTargetProgress = 0;
	private ImageView _pImgBarBody;
	private ImageView _pImgBarEnd;
	private TextView _pTxtPercent = null;
	
	/**
	 * Body width at 100 percent, in design units until initializeViews multiplies it by
	 * scaleFactor.
	 */
	private float _fMaxBarWidth = 430;
	
	private PVProgress _self = null;
	private Handler	_pHandler = null;
	public float scaleFactor = 1f;
	
	ThreadToProgress _oProgressThread = null;
	
	private PVProgressInterface _delegate = null;
	
	public PVProgress(Context context) {
		super(context);
		_self = this;
        initializeViews(context);
	}
	
	public void setDelegate(PVProgressInterface a_delegate)
	{
		_delegate = a_delegate;
	}
	
	/**
	 * Builds the overlay with the context of the first call; later calls return that same view and
	 * ignore their context.
	 */
	public static PVProgress getInstance(Context a_Context)
	{
		if(sInstance == null)
		{
			sInstance = new PVProgress(a_Context);
		}
		return sInstance;
	}
	
	private void initializeViews(Context context) {
		// Half of what DataManager.dpToPx gives for 1 dp; every hard-coded size below is
		// multiplied by it.
		scaleFactor = DataManager.dpToPx(1.0f, getResources())*0.5f;
		_fMaxBarWidth *= scaleFactor;
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
		// Translucent black dims the screen behind; being clickable, the overlay consumes touches
		// so views under it do not receive them.
		setBackgroundColor(0xB2000000);
		setClickable(true);
		
		FrameLayout.LayoutParams pBaseLp = new FrameLayout.LayoutParams(
				(int)(493f*scaleFactor), (int)(71f*scaleFactor), Gravity.TOP);
		// With Gravity.TOP the margins are offsets from the top-left, so half the display minus
		// half the frame centers the base image.
		pBaseLp.topMargin = (int)(height*0.5f) - (int)(pBaseLp.height*0.5f);
		pBaseLp.leftMargin = (int)(width*0.5f) - (int)(pBaseLp.width*0.5f);
		
		ImageView pImgBase = new ImageView(context);
		pImgBase.setImageResource(R.drawable.cc_progress_base);
		pImgBase.setLayoutParams(pBaseLp);
		pImgBase.setScaleType(ScaleType.FIT_START);
		addView(pImgBase);
		
		FrameLayout.LayoutParams pHeadLp = new FrameLayout.LayoutParams(
				(int)(28f*scaleFactor), (int)(60f*scaleFactor), Gravity.TOP);
		// The left cap sits 6 and 2 scaled units inside the base frame; body and right cap are
		// then chained to its right edge.
		pHeadLp.topMargin = pBaseLp.topMargin + (int)(6f*scaleFactor);
		pHeadLp.leftMargin = pBaseLp.leftMargin + (int)(2f*scaleFactor);
		
		ImageView pImgBarHead = new ImageView(context);
		pImgBarHead.setImageResource(R.drawable.cc_progress_l);
		addView(pImgBarHead, pHeadLp);
		
		FrameLayout.LayoutParams pBodyLp = new FrameLayout.LayoutParams(
				(int)(50f*scaleFactor), (int)(60f*scaleFactor), Gravity.TOP);
		pBodyLp.topMargin = pHeadLp.topMargin;
		pBodyLp.leftMargin = pHeadLp.leftMargin + pHeadLp.width;
		
		_pImgBarBody = new ImageView(context);
		_pImgBarBody.setImageResource(R.drawable.cc_progress_m);
		_pImgBarBody.setAdjustViewBounds(true);
		// CENTER_CROP lets the middle piece fill whatever width setProgress gives it.
		_pImgBarBody.setScaleType(ScaleType.CENTER_CROP);
		addView(_pImgBarBody, pBodyLp);
		
		_pTxtPercent = new CCTextView(context);
		_pTxtPercent.setText("0 %");
		float textSize = 14;
		_pTxtPercent.setTextSize( textSize );
		_pTxtPercent.setTextColor(Color.argb(255, 0, 0, 0));

		FrameLayout.LayoutParams pEndLp = new FrameLayout.LayoutParams(
				pHeadLp.width, pHeadLp.height, Gravity.TOP);
		pEndLp.topMargin = pHeadLp.topMargin;
		pEndLp.leftMargin = pBodyLp.leftMargin + pBodyLp.width;
		
		_pImgBarEnd = new ImageView(context);
		_pImgBarEnd.setImageResource(R.drawable.cc_progress_r);
		addView(_pImgBarEnd, pEndLp);
		
		
		FrameLayout.LayoutParams pTxtLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER);
		pTxtLp.topMargin = 0;
		// The label is vertically centered in the whole overlay and starts 40 scaled units left of
		// the body's right end, the same rule setProgress reapplies.
		pTxtLp.leftMargin = pBodyLp.leftMargin + pBodyLp.width - (int)(40f*scaleFactor);
		_pTxtPercent.setGravity(Gravity.CENTER_VERTICAL);
		addView(_pTxtPercent, pTxtLp);
		
		// steps the displayed progress towards the target one percent at a time
		_pHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Reached or passed the target: snap to it, and if that is 100 or more, notify the
				// delegate and park the value at -1.
				if(_nCurrentProgress >= _nTargetProgress)
				{
					_nCurrentProgress = _nTargetProgress;
					setProgress(_nCurrentProgress);
					
					if(_nCurrentProgress >= 100)
					{
						setProgress(100);

						if(_delegate != null)	_delegate.progressDidFinished(_self);						
						_nCurrentProgress = -1;
					}
				}
				else if(_nCurrentProgress >= 0)
				{
					// Below target and not parked: step one percent and schedule the next step in
					// 30 ms; e.g. 40 toward 43 shows 41, 42, 43, and the following message snaps
					// and stops.
					_nCurrentProgress += 1;
					setProgress(_nCurrentProgress);
					sendEmptyMessageDelayed(0, 30);
					
				}			
			}			
		};
	}
	
	public void showProgress(ViewGroup a_oParent)
	{
		// Restarts from 0 so a parked value of -1 steps again; the overlay is sized to fill the
		// parent.
		_nCurrentProgress = 0;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		a_oParent.addView(this, lp);
	}
	
	public void dismissProgress()
	{
		((ViewGroup)getParent()).removeView(this);
	}
	
	public void updateProgressTo(int a_nProgress)
	{
		_nTargetProgress = a_nProgress;		
		_pHandler.removeCallbacksAndMessages(null);	// one stepping chain at a time
		// This first message is handled at once; a target below the shown value snaps down on it.
		_pHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Clamps to 0..100 and stores it; e.g. with scaleFactor 1.5 the full width is 645 px, so 40
	 * gives a 258 px body, the end cap right after it and the label starting 60 px before that
	 * end.
	 */
	public void setProgress(int a_nProgress)
	{
		if(a_nProgress > 100) {
			a_nProgress = 100;
		} else if(a_nProgress < 0) {
			a_nProgress = 0;
		}
		
		_nCurrentProgress = a_nProgress;
		float fFactor = _fMaxBarWidth*_nCurrentProgress/100f;
		FrameLayout.LayoutParams pBodyLp = (FrameLayout.LayoutParams)_pImgBarBody.getLayoutParams();
		pBodyLp.width = (int)fFactor;
		_pImgBarBody.setLayoutParams(pBodyLp);
		FrameLayout.LayoutParams pTxtLp = (FrameLayout.LayoutParams)_pTxtPercent.getLayoutParams();
		pTxtLp.leftMargin = pBodyLp.leftMargin + pBodyLp.width - (int)(40f*scaleFactor);
		_pTxtPercent.setLayoutParams(pTxtLp);
		_pTxtPercent.setText("" + a_nProgress + " %");
		
		FrameLayout.LayoutParams pEndLp = (FrameLayout.LayoutParams)_pImgBarEnd.getLayoutParams();
		pEndLp.leftMargin = pBodyLp.leftMargin + pBodyLp.width;
		_pImgBarEnd.setLayoutParams(pEndLp);
	}
	
	/**
	 * Applies msg.arg1 as the progress on the thread whose Looper it was created on.
	 */
	private class ProgressHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			setProgress(msg.arg1);
		}
	}
	
	/**
	 * Posts the values 0 through 100 in order to its ProgressHandler, which is created along with
	 * the thread object and so bound to the constructing thread's Looper.
	 */
	private class ThreadToProgress extends Thread
	{
		ProgressHandler ProgressHandler = new ProgressHandler(); 
		
		@Override
		public void run()
		{
			for(int i=0; i<=100; i++)
			{
				Message msg = ProgressHandler.obtainMessage(0, i, 0);
				ProgressHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Callback fired when a stepping run reaches 100.
	 */
	public interface PVProgressInterface
	{
		void progressDidFinished(PVProgress a_Progress);		
	}
}
