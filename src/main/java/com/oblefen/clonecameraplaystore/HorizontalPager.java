/*
 * Shows its children as full-size screens side by side and pages between them by moving the view's
 * horizontal scroll. A sideways move past the touch slop makes onInterceptTouchEvent take the
 * gesture; onTouchEvent then drags the scroll and, on release, hands a target screen to
 * setCurrentScreen. That method, also public, clamps the index, jumps or animates through the
 * Scroller and _animation, and notifies the listener when _currentScreen changes.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class HorizontalPager extends ViewGroup {
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	static final int SNAP_DURATION = 400;
	static final int SNAP_VELOCITY_DIP = 600;

	Scroller _scroller = null;
	VelocityTracker _velocityTracker = null;
	OnScreenSwitchListener _listener = null;

	int _currentScreen = 0;
	int _touchSlop = 0;
	int _snapVelocity = 0;
	float _lastMotionX = 0;
	boolean _isDragging = false;

	public HorizontalPager(Context context) {
		super(context);

		_scroller = new Scroller(context);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Minimum fling speed in pixels per second, scaled from dip: at density 2.0 it is 1200.
		_snapVelocity = (int)(SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// every screen takes the whole pager
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for( int i=0; i<getChildCount(); ++i ) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// screens side by side, one pager width apart
		int width = r - l;
		for( int i=0; i<getChildCount(); ++i ) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	// moves the screens on frame by frame until the scroller is done
	Runnable _animation = new Runnable() {
		@Override
		public void run() {
			if( _scroller.computeScrollOffset() ) {
				scrollTo(_scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// take the touch from the screens once it moves sideways
		switch( ev.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
			_lastMotionX = ev.getX();
			_isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if( Math.abs(ev.getX() - _lastMotionX) > _touchSlop ) {
				// Re-based here so the first drag step starts from where the slop was crossed, not
				// from the down point.
				_lastMotionX = ev.getX();
				_isDragging = true;
			}
			break;
		}
		return _isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained on the first event of a gesture and recycled on up or cancel, so each gesture
		// measures its own velocity.
		if( _velocityTracker == null )
			_velocityTracker = VelocityTracker.obtain();
		_velocityTracker.addMovement(ev);

		switch( ev.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
			_scroller.forceFinished(true);
			_lastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left scrolls right: last x 300, new x 280 and scroll 0 give x = 20.
			int x = getScrollX() + (int)(_lastMotionX - ev.getX());
			_lastMotionX = ev.getX();
			scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * getWidth())), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// a fling goes one screen on, otherwise the nearest screen wins
			_velocityTracker.computeCurrentVelocity(1000);
			float velocity = _velocityTracker.getXVelocity();
			// Rounds to the nearest screen: width 1000 and scroll 1499 give 1, scroll 1500 gives
			// 2.
			int screen = (getScrollX() + getWidth() / 2) / getWidth();
			// Positive velocity means the finger moved right, toward the previous screen; an index
			// past either end is clamped by setCurrentScreen.
			if( velocity > _snapVelocity )
				screen = _currentScreen - 1;
			else if( velocity < -_snapVelocity )
				screen = _currentScreen + 1;
			setCurrentScreen(screen, true);

			_velocityTracker.recycle();
			_velocityTracker = null;
			_isDragging = false;
			break;
		}
		return true;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		_listener = listener;
	}

	public void setCurrentScreen(int screen, boolean animate) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));

		int x = screen * getWidth();
		_scroller.forceFinished(true);
		if( animate ) {
			_scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SNAP_DURATION);
			removeCallbacks(_animation);
			postOnAnimation(_animation);
		}
		else {
			scrollTo(x, 0);
		}

		// The listener hears of the switch at once, before an animated scroll has finished, and
		// not at all when the index is unchanged.
		if( screen != _currentScreen ) {
			_currentScreen = screen;
			if( _listener != null )
				_listener.onScreenSwitched(screen);
		}
	}
}
