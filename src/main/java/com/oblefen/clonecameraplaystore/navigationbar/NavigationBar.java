/*
 * A custom title-bar layout inflates its own button layout and forwards taps on four image buttons
 * to registered listeners, newest listener first, until one returns true. initialize, run from
 * onFinishInflate, creates the listener lists and binds every button to the shared onButtonClicked
 * dispatcher, so addObserver needs it to have run first. setMode picks which buttons show for the
 * result screen or an edit screen. The static instance points to the most recently constructed bar
 * until that bar is detached.
 */
package com.oblefen.clonecameraplaystore.navigationbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.R;

import java.util.ArrayList;

public class NavigationBar extends RelativeLayout{
	
	public enum E_NAVIGATION_BAR_BTN{
		E_NAVIGATION_BAR_BTN_BACK,
		E_NAVIGATION_BAR_BTN_DONE,
		E_NAVIGATION_BAR_BTN_EDIT,
		E_NAVIGATION_BAR_BTN_RETAKE,
		E_NAVIGATION_BAR_BTN_CANCEL
	}
	
	public enum E_MODE{
		E_MODE_RESULT_NORMAL,
		E_MODE_RESULT_EDIT,
		E_MODE_RESULT_EDIT_FILTER,
		E_MODE_RESULT_EDIT_ADJUST,
		E_MODE_RESULT_EDIT_CROP,
		E_MODE_RESULT_EDIT_TEXT,
	}
	
	/**
	 * Set by each constructor to the newest bar and cleared on detach, so getInstance can return
	 * null.
	 */
	public static NavigationBar instance = null;
	
	Context _context = null;
	
	CCImageButton _btnBack = null;
	CCImageButton _btnCancel = null;
	CCImageButton _btnEdit = null;
	CCImageButton _btnDone = null;
	
	ImageView _titleResult = null;
	ImageView _titleCrop = null;
	ImageView _titleFilter = null;
	ImageView _titleText = null;
	ImageView _titleAdjust = null;
	
	ArrayList<NavigationBarListener> _observerList = null;
	/**
	 * Per-click snapshot of _observerList; dispatch walks this copy, so adding or removing
	 * observers during a callback does not shift the indexes being iterated.
	 */
	ArrayList<NavigationBarListener> _msgQueue = null;
	
	 
	public NavigationBar(Context context) {
		super(context);
		_context = context;
		LayoutInflater inflater = LayoutInflater.from(_context);
		inflater.inflate(R.layout.view_navigationbar, this, true);
		this.instance = this;
		
		
	}
	
	public NavigationBar(Context context, AttributeSet attrs) {
		super(context,attrs);
		_context = context;
		LayoutInflater inflater = LayoutInflater.from(_context);
		inflater.inflate(R.layout.view_navigationbar, this, true);
		this.instance = this;
		
	}
	
	public static NavigationBar getInstance(){
		return instance;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The identity check keeps a newer bar, built by another screen, registered when an older
		// one detaches.
		if(instance == this)
			instance = null;	// its screen is gone
	}
	
	public void initialize(){
		_observerList = new ArrayList<NavigationBarListener>();
		_msgQueue = new ArrayList<NavigationBarListener>();
		
		OnClickListener ButtonClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		_btnBack = (CCImageButton)this.findViewById(R.id.navi_back);
		_btnCancel = (CCImageButton)this.findViewById(R.id.navi_cancel);
		_btnEdit = (CCImageButton)this.findViewById(R.id.navi_edit);
		_btnDone = (CCImageButton)this.findViewById(R.id.navi_done);
		
		_btnBack.setOnClickListener(ButtonClickListener);
		_btnCancel.setOnClickListener(ButtonClickListener);
		_btnEdit.setOnClickListener(ButtonClickListener);
		_btnDone.setOnClickListener(ButtonClickListener);
	}

	@Override
	public void onFinishInflate() {
		initialize();
	}

	// Observers are notified newest first; the first one returning true consumes the click
	private void onButtonClicked(View v)
	{
		// Example: observers A, B, C added in that order give queue [A, B, C]; the loops below
		// start at index 2, so C is asked first, and if B returns true, A is never called.
		for(int i = 0; i < _observerList.size(); i++)
		{
			_msgQueue.add(_observerList.get(i));
		}
		
		if(v == _btnBack)
		{
			for(int i = _msgQueue.size() - 1; i >= 0; i--)
			{
				if(_msgQueue.get(i).onNavigationBtnClicked(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_BACK))
				{
					break;
				}
				
			}
			
		}
		else if(v == _btnCancel)
		{
			for(int i = _msgQueue.size() - 1; i >= 0 ; i--)
			{
				// Only Cancel swallows a listener's exception; it counts as false and the next
				// older listener is still asked.
				try
				{
					if(_msgQueue.get(i).onNavigationBtnClicked(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_CANCEL))
					{
						break;
					}
				}
				catch (Exception e) {
				}
				
				
			}
		}
		else if(v == _btnEdit)
		{
			for(int i = _msgQueue.size() - 1; i >= 0 ; i--)
			{
				if(_msgQueue.get(i).onNavigationBtnClicked(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_EDIT))
				{
					break;
				}
				
			}
		}
		else if(v == _btnDone)
		{
			for(int i = _msgQueue.size() - 1; i >= 0 ; i--)
			{
				if(_msgQueue.get(i).onNavigationBtnClicked(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_DONE))
				{
					break;
				}
				
			}
		}
		
		// Emptied after every click so the next tap starts from a fresh snapshot instead of
		// appending to this one.
		_msgQueue.clear();
	}
	
	/**
	 * All five edit modes give the same result: Back and Edit hidden, Done and Cancel shown and
	 * enabled. NORMAL shows and enables Back and Edit and hides Done and Cancel without changing
	 * their enabled state. INVISIBLE keeps each button's layout space, so the bar's layout does
	 * not shift between modes.
	 */
	public void setMode(E_MODE a_eMode)
	{
		RelativeLayout containerView = (RelativeLayout)findViewById( R.id.navi_container );
		
		switch (a_eMode) {
		case E_MODE_RESULT_NORMAL:
			_btnBack.setVisibility(View.VISIBLE);
			_btnBack.setEnabled(true);
			_btnDone.setVisibility(View.INVISIBLE);
			_btnCancel.setVisibility(View.INVISIBLE);
			_btnEdit.setVisibility(View.VISIBLE);
			_btnEdit.setEnabled(true);
			break;
		case E_MODE_RESULT_EDIT:
			_btnBack.setVisibility(View.INVISIBLE);
			
			_btnDone.setVisibility(View.VISIBLE);
			_btnDone.setEnabled(true);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnCancel.setEnabled(true);
			_btnEdit.setVisibility(View.INVISIBLE);
			break;
		case E_MODE_RESULT_EDIT_ADJUST:
			_btnBack.setVisibility(View.INVISIBLE);
			
			_btnDone.setVisibility(View.VISIBLE);
			_btnDone.setEnabled(true);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnCancel.setEnabled(true);
			_btnEdit.setVisibility(View.INVISIBLE);
			break;
		case E_MODE_RESULT_EDIT_CROP:
			_btnBack.setVisibility(View.INVISIBLE);
			
			_btnDone.setVisibility(View.VISIBLE);
			_btnDone.setEnabled(true);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnCancel.setEnabled(true);
			_btnEdit.setVisibility(View.INVISIBLE);
			break;
		case E_MODE_RESULT_EDIT_FILTER:
			_btnBack.setVisibility(View.INVISIBLE);
		
			_btnDone.setVisibility(View.VISIBLE);
			_btnDone.setEnabled(true);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnCancel.setEnabled(true);
			_btnEdit.setVisibility(View.INVISIBLE);
			break;
		case E_MODE_RESULT_EDIT_TEXT:
			_btnBack.setVisibility(View.INVISIBLE);
			_btnEdit.setVisibility(View.INVISIBLE);
			_btnDone.setVisibility(View.VISIBLE);
			_btnDone.setEnabled(true);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnCancel.setEnabled(true);
			
			break;
		default:
			break;
		}
	
	
	}
	
	public void addObserver(NavigationBarListener Listener)
	{
		// contains compares with equals, so registering the same listener twice still yields one
		// call per click.
		if(false == _observerList.contains(Listener))
		{
			_observerList.add(Listener);
		}
	}
	public void removeObserver(NavigationBarListener Listener)
	{
		if(_observerList.contains(Listener))
		{
			_observerList.remove(Listener);
		}
	}
	
	/**
	 * RETAKE matches no case and falls to default, so it changes nothing.
	 */
	public void setBtnEnable(E_NAVIGATION_BAR_BTN a_eNaviBtn, boolean a_bEnable)
	{
		switch (a_eNaviBtn) {
		case E_NAVIGATION_BAR_BTN_BACK:
			_btnBack.setEnabled(a_bEnable);
			break;
		case E_NAVIGATION_BAR_BTN_DONE:
			_btnDone.setEnabled(a_bEnable);
			break;
		case E_NAVIGATION_BAR_BTN_EDIT:
			_btnEdit.setEnabled(a_bEnable);
			break;
		case E_NAVIGATION_BAR_BTN_CANCEL:
			_btnCancel.setEnabled(a_bEnable);
			break;

		default:
			break;
		}
	}
	
	/**
	 * isShown is true only if the button and all its ancestors are visible. Back takes precedence
	 * over Cancel, though setMode never shows both at once. The call goes straight to the
	 * dispatcher, so a disabled but visible button still notifies listeners.
	 */
	public void performLeftButton(){
		if(_btnBack.isShown()){
			onButtonClicked(_btnBack);
		}else if(_btnCancel.isShown()){
			onButtonClicked(_btnCancel);
		}
	}
	
	/**
	 * Mirrors performLeftButton for the right side: Done is tried before Edit, and a visible but
	 * disabled button still dispatches.
	 */
	public void performRightButton(){
		if(_btnDone.isShown()){
			onButtonClicked(_btnDone);
		}else if(_btnEdit.isShown()){
			onButtonClicked(_btnEdit);
		}
	}
}
