/*
 * Covers a parent view with a dimmed, touch-absorbing shade and a centred spinner while work runs.
 * startAnimation sizes the shade to the parent, adds the overlay, sizes the spinner to a fifth of
 * the parent's width and starts a thread that posts progress 0 to 1000, about one step per
 * millisecond, through a Handler. stopAnimation clears the shared flag, which ends that loop, and
 * removes the overlay.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PVIndicator extends FrameLayout 
{
	/**
	 * getInstance keeps one shared overlay, built with the context of the first call.
	 */
	public static PVIndicator sInstance = null;
	private boolean		_bRunnable 				= false;
	private int			_nMaxProgress 			= 1000;

	private View		_Background				= null;
	private ProgressBar	_oProgress				= null;
	

	ThreadToProgress	_oProgressThread		= null;
	
	public static  PVIndicator getInstance(Context a_Context)
	{
		if(null==sInstance)
		{
			sInstance = new PVIndicator(a_Context);
		}
		return sInstance;
	}
	public PVIndicator(Context context)
	{
		super(context);
		initilaize(context);
	}
	public PVIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initilaize(context);
	}
	public PVIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initilaize(context);
	}
	
	private void initilaize(Context context)
	{
		_Background = new View(context);
		_Background.setBackgroundColor(Color.argb(178, 0,0,0));
		// Clickable so touches stop at the shade instead of reaching views beneath.
		_Background.setClickable(true);
	
		_oProgress = new ProgressBar(context);
		LayoutParams l = new LayoutParams(1, 1, Gravity.CENTER);
		_oProgress.setLayoutParams(l);
		
		addView(_Background);
		addView(_oProgress);
	}
	
	public void startAnimation(ViewGroup a_oParent)
	{
		_bRunnable = true;
		
		// addView in initilaize gave the shade layout parameters, so this read is not null.
		ViewGroup.LayoutParams l = _Background.getLayoutParams();
		l.width = a_oParent.getWidth();
		l.height = a_oParent.getHeight();
		a_oParent.addView(this);
		
		
		int progressWidth = (int)(a_oParent.getWidth()* .2f);
		int progressHeight = progressWidth;

		l = _oProgress.getLayoutParams();
		l.width = progressWidth;
		l.height = progressHeight;
		_oProgress.setLayoutParams(l);
		
		_oProgressThread = new ThreadToProgress();
		_oProgressThread.start();
	}
	
	public void stopAnimation()
	{
		// Only a running overlay is removed, so a second stop does nothing.
		if(_bRunnable)
		{
			_bRunnable = false;
			((ViewGroup)getParent()).removeView(this);
		}
	}
	
	private class ThreadToProgress extends Thread
	{
		/**
		 * Made while the thread object is constructed, on the caller of startAnimation, so it
		 * binds to that thread's looper and progress updates run there.
		 */
		ProgressHandler ProgressHandler = new ProgressHandler();
		public void run()
		{
			int i = 0;
			for(i=0; i<=_nMaxProgress&&_bRunnable; i++)
			{
				Message msg = ProgressHandler.obtainMessage(0, i, 0);    
				ProgressHandler.sendMessage(msg);
				
				try
				{
					sleep(1);
				}
				catch (InterruptedException e) {} 
			}
		}
	}
	
	private class ProgressHandler extends Handler 
	{
		
		@Override 
		public void handleMessage(Message msg) 
		{ 
			int currentProgress = msg.arg1;
			_oProgress.setProgress(currentProgress);
		}
	}
}
