/*
 * Runs a guide overlay in which a hand view moves back and forth along a fixed wavy path until the
 * user lifts a finger. Each constructor inflates the layout and waits for the first global layout.
 * initialAfterLoaded then takes the ManView's position as the origin, builds the path, and hands
 * the point list and a flattened, mirrored float array to the ManView. A Handler posts itself
 * every 50 ms to move the hand one point and copy the current index and direction into the
 * ManView. Lifting a finger stops the handler and removes the overlay from its parent, and
 * detaching also stops it.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class MaskView_Guide extends RelativeLayout {
	View 		_handView = null;		//핸드뷰..
	/**
	 * Index of the path point used on the next tick; it walks from 0 to size-1 and back.
	 */
	int 		_nArrayIdx = 0;			//자글자글한 선을 구현하기 위한 인덱스
	/**
	 * With -1 the index runs backward and the hand's x offset is mirrored as 160 minus x.
	 */
	int 		_nSign = 1;				//구현된 선의 정방향을 만들기 위한 1, -1짜리 변수
	/**
	 * Cleared by stopAnimation; while false, a tick that arrives does nothing and posts no further
	 * tick.
	 */
	boolean 	_bOnAnimation = true;	//애니메이션 재생 유무 판단
	
	PointF 		_oInitPoint;			//화면에 로딩될 때 Guide Man View의 시작 좌표
	Handler 	_TimerHandler= null;		//애니메이션 처리를 위한 핸들러
	ArrayList<PointF> _oAnimationPointArray = new ArrayList<PointF>();	//자글자글선을 구성하기 위한 배열, 선의 Point단위로 저장됨
	
	/**
	 * Holds size*4 floats: x,y pairs for each path point, then for each mirrored point in reverse
	 * order, all scaled by 0.6.
	 */
	float[]		_arrAnimationPoint = null;
	
	public MaskView_Guide(Context context) {
		super(context);
		
		// Inflation and setup are skipped in the layout editor preview; initialize needs the
		// inflated children.
		if(!isInEditMode())
		{
			LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null) {
				inflater.inflate(R.layout.mask_view_guide, this);
				initialize();
			}
		}
	}
	
	public MaskView_Guide(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(!isInEditMode())
		{
			LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null) {
				inflater.inflate(R.layout.mask_view_guide, this);
				initialize();
			}
		}
	}
	
	public MaskView_Guide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(!isInEditMode())
		{
			LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null) {
				inflater.inflate(R.layout.mask_view_guide, this);
				initialize();
			}
		}
	}
	
	/**
	 * Needs _TimerHandler, which initialAfterLoaded creates. removeMessages(0) drops the pending
	 * tick, and clearing the flag keeps a tick already running from posting again.
	 */
	private void stopAnimation(){	//핸들러 작업 중지..
		_TimerHandler.removeMessages(0); 
		_bOnAnimation = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {	//화면이 닫히거나 제거되면 애니메이션 중지
		super.onDetachedFromWindow();
		// The handler is still null if the view detaches before its first layout pass.
		if( _TimerHandler != null )
			stopAnimation();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		final int action = event.getAction();
		switch(action){
            // Any finger release closes the guide. Animation is stopped before removal so no later
            // tick moves a view that has left the window.
            case MotionEvent.ACTION_UP:
              { 
            	  stopAnimation();      //애니메이션 중지
            	  ViewGroup parent = (ViewGroup) getParent(); 	//parent를 가져와서
            	  DataManager.unBindResources(this);				//리소스를 정리하고 
            	  parent.removeView(this);						//parent에서 자신을 제거한다.
              }
		} 
		// Consuming every event, including ACTION_DOWN, makes the view keep receiving the gesture,
		// so ACTION_UP arrives.
		return true; 
	}
	
	/**
	 * Runs once after the first layout, when the ManView's getLeft and getTop hold real positions.
	 */
	private void initialAfterLoaded(){
		ManView man = (ManView) findViewById(R.id.mask_view_guide_man);	//개구리맨뷰를 가져와서 시작위치 판단
		
		final LayoutParams handLayout = (LayoutParams) _handView.getLayoutParams();
		
		float fManX = man.getLeft();
		float fManY = man.getTop();
		_oInitPoint = new PointF(fManX, fManY);
		
		setClickable(true);		
		setAnimtaionArray();	//애니테이션 배열 List에 생성
		// The ManView gets references to the same list and array, so both read one path.
		man._arrLinePoint = this._arrAnimationPoint;
		man._oAnimationPointArray = this._oAnimationPointArray;
		// Copied once into a local, so later changes to man._scaleFactor do not move the hand.
		final float scaleFactor = man._scaleFactor;
		//핸들러 생성 및 처리
		_TimerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if( _bOnAnimation )
				{
					//핸드뷰에 대한 애니메이션 처리
					LayoutParams l = (LayoutParams) _handView.getLayoutParams();
					// Example with point (80,4), sign 1, scaleFactor 1, hand width 40 and origin
					// (100,200). left = 80*0.6 = 48, then 48+100-20+5 = 133. top = (int)(4*0.6) =
					// 2, then 2+200 = 202.
					l.leftMargin = (int) _oAnimationPointArray.get(_nArrayIdx).x;
					l.topMargin = (int) _oAnimationPointArray.get(_nArrayIdx).y;
					
					// On the backward pass, path x 52 becomes 108, mirroring around 80.
					if( _nSign == -1 )
						l.leftMargin = 160 - l.leftMargin; 
					
					l.leftMargin *= scaleFactor * (double)0.6f;
					l.topMargin *= scaleFactor * (double)0.6f;
					
					l.leftMargin = (int)(l.leftMargin + (_oInitPoint.x - (float)handLayout.width*0.5f + (5f*scaleFactor)));
					l.topMargin = (int) (l.topMargin + (_oInitPoint.y));
					
					_handView.setLayoutParams(l);

					// Direction flips at the last index, and at 0 when going backward, so the
					// index stays within 0..size-1. For example, at size-1 the sign becomes -1 and
					// the next index is size-2.
					if( _nArrayIdx == _oAnimationPointArray.size()-1 || (_nSign == -1 && _nArrayIdx == 0) )
						_nSign *= -1; 
					
					_nArrayIdx += _nSign;
					
					// Copied into the ManView before invalidate, so its redraw sees the current
					// step.
					man._nArrayIdx = _nArrayIdx;
					man._nSign = _nSign;
					
					// Each tick posts the next one after 50 ms; only a cleared _bOnAnimation or
					// removeMessages ends the loop.
					_TimerHandler.sendEmptyMessageDelayed(0, 50);
					
					man.invalidate();
				}
			}
		};
		// The first tick runs right away, without the 50 ms delay.
		_TimerHandler.sendEmptyMessage(0);
	}
	
	private void initialize(){
		// ViewGroups skip onDraw by default; this turns drawing back on for this layout.
		setWillNotDraw(false);
		
		//핸드뷰에 대한 참조 가져옴
		_handView = findViewById(R.id.mask_view_guide_hand);
		
		final ManView man = (ManView) findViewById(R.id.mask_view_guide_man);
		
		// Setup waits for layout so child positions are known. The listener removes itself on the
		// first call, so initialAfterLoaded runs once.
		man.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				man.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				initialAfterLoaded();
				
			}
		});
		
	}
	
	/**
	 * Appends the path in unscaled units, starting and ending at x=80, which is the mirror axis. A
	 * second call would append the points again.
	 */
	private void setAnimtaionArray(){
		_oAnimationPointArray.add(new PointF(80.0f, 4.0f));
		_oAnimationPointArray.add(new PointF(78.0f, 5.0f));
		_oAnimationPointArray.add(new PointF(72.0f, 6.0f));
		_oAnimationPointArray.add(new PointF(66.0f, 10.0f));
		_oAnimationPointArray.add(new PointF(60.0f, 14.0f));
		_oAnimationPointArray.add(new PointF(57.0f, 16.0f));
		_oAnimationPointArray.add(new PointF(52.0f, 24.0f));

		_oAnimationPointArray.add(new PointF(52.0f, 36.0f));
		_oAnimationPointArray.add(new PointF(53.0f, 46.0f));
		_oAnimationPointArray.add(new PointF(59.0f, 56.0f));
		_oAnimationPointArray.add(new PointF(62.0f, 62.0f));
		_oAnimationPointArray.add(new PointF(66.0f, 65.0f));
		_oAnimationPointArray.add(new PointF(69.0f, 72.0f));
		_oAnimationPointArray.add(new PointF(63.0f, 75.0f));

	    _oAnimationPointArray.add(new PointF(50.0f, 78.0f));
	    _oAnimationPointArray.add(new PointF(41.0f, 83.0f));
	    _oAnimationPointArray.add(new PointF(37.0f, 87.0f));
	    _oAnimationPointArray.add(new PointF(34.0f, 91.0f));
	    _oAnimationPointArray.add(new PointF(30.0f, 96.0f));
	    _oAnimationPointArray.add(new PointF(27.0f, 104.0f));
	    _oAnimationPointArray.add(new PointF(26.0f, 109.0f));

	    _oAnimationPointArray.add(new PointF(22.0f, 120.0f));
	    _oAnimationPointArray.add(new PointF(18.0f, 129.0f));
	    _oAnimationPointArray.add(new PointF(16.0f, 136.0f));
	    _oAnimationPointArray.add(new PointF(12.0f, 145.0f));
	    _oAnimationPointArray.add(new PointF(11.0f, 152.0f));
	    _oAnimationPointArray.add(new PointF(7.0f, 160.0f));
	    _oAnimationPointArray.add(new PointF(4.0f, 167.0f));
	    _oAnimationPointArray.add(new PointF(3.0f, 172.0f));
	    _oAnimationPointArray.add(new PointF(7.0f, 179.0f));
	    _oAnimationPointArray.add(new PointF(14.0f, 186.0f));
	    _oAnimationPointArray.add(new PointF(25.0f, 187.0f));
	    _oAnimationPointArray.add(new PointF(31.0f, 175.0f));
	    _oAnimationPointArray.add(new PointF(42.0f, 165.0f));
	    _oAnimationPointArray.add(new PointF(47.0f, 152.0f));
	    _oAnimationPointArray.add(new PointF(52.0f, 143.0f));

	    _oAnimationPointArray.add(new PointF(52.0f, 156.0f));
	    _oAnimationPointArray.add(new PointF(53.0f, 176.0f));
	    _oAnimationPointArray.add(new PointF(52.0f, 188.0f));
	    _oAnimationPointArray.add(new PointF(48.0f, 198.0f));
	    _oAnimationPointArray.add(new PointF(42.0f, 205.0f));
	    _oAnimationPointArray.add(new PointF(38.0f, 220.0f));
	    _oAnimationPointArray.add(new PointF(34.0f, 231.0f));
	    _oAnimationPointArray.add(new PointF(31.0f, 243.0f));
	    _oAnimationPointArray.add(new PointF(26.0f, 257.0f));
	    _oAnimationPointArray.add(new PointF(21.0f, 267.0f));
	    _oAnimationPointArray.add(new PointF(17.0f, 280.0f));
	    _oAnimationPointArray.add(new PointF(15.0f, 287.0f));
	    _oAnimationPointArray.add(new PointF(12.0f, 298.0f));
	    _oAnimationPointArray.add(new PointF(10.0f, 303.0f));
	    _oAnimationPointArray.add(new PointF(6.0f, 311.0f));
	    _oAnimationPointArray.add(new PointF(5.0f, 318.0f));
	    _oAnimationPointArray.add(new PointF(5.0f, 322.0f));
	    _oAnimationPointArray.add(new PointF(10.0f, 325.0f));
	    _oAnimationPointArray.add(new PointF(15.0f, 329.0f));
	    _oAnimationPointArray.add(new PointF(24.0f, 330.0f));
	    _oAnimationPointArray.add(new PointF(32.0f, 322.0f));
	    _oAnimationPointArray.add(new PointF(39.0f, 309.0f));
	    _oAnimationPointArray.add(new PointF(43.0f, 302.0f));
	    _oAnimationPointArray.add(new PointF(46.0f, 295.0f));
	    _oAnimationPointArray.add(new PointF(52.0f, 287.0f));
	    _oAnimationPointArray.add(new PointF(57.0f, 276.0f));
	    _oAnimationPointArray.add(new PointF(64.0f, 266.0f));
	    _oAnimationPointArray.add(new PointF(68.0f, 257.0f));
	    _oAnimationPointArray.add(new PointF(73.0f, 250.0f));
	    _oAnimationPointArray.add(new PointF(78.0f, 247.0f));
	    _oAnimationPointArray.add(new PointF(79.0f, 241.0f));
	    _oAnimationPointArray.add(new PointF(80.0f, 238.0f));
	    
	    // Four floats per point: one x,y pair for the original and one for its mirrored copy.
	    _arrAnimationPoint = new float[_oAnimationPointArray.size()*4];
	    
	    // 앞 절반은 원래 점, 뒤 절반은 x=80 기준으로 좌우 대칭된 점을 역순으로 저장
	    for(int i=0;i<_oAnimationPointArray.size()*2;++i){
    	
		    float fX, fY;
		    if( i >= _oAnimationPointArray.size() )
		    {
		    	// For i >= size, index size*2-1-i walks the list backward: i=size takes the last
		    	// point and i=size*2-1 takes point 0.
		    	PointF oPoint = _oAnimationPointArray.get( _oAnimationPointArray.size()*2-1-i );
		    	// Mirrors around x=80, so for example 52 becomes 108 and 80 stays 80.
		    	fX = 80.0f - oPoint.x + 80.0f;
		    	fY = oPoint.y;
		    }else
		    {    	
		    	PointF oPoint = _oAnimationPointArray.get(i);
		    	fX = oPoint.x;
		    	fY = oPoint.y;
		    }
	    	
		    // Uses the same 0.6 factor as the hand offsets but not scaleFactor; for example
		    // (80,238) becomes (48,142.8).
		    fY *= 0.6f;
		    fX *= 0.6f;
		    
			_arrAnimationPoint[i*2] = fX;
			_arrAnimationPoint[i*2+1] = fY;
	    }
	}
	
}
