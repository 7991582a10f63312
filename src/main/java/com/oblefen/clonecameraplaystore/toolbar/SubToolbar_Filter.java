/*
 * Runs the filter step of editing a result image. Building the toolbar switches the navigation bar
 * to filter-edit mode, registers it as an observer, stores the displayed bitmap in the core's
 * filter backup slot and opens the colour category. Each category button creates a
 * FilterSelectView, loads its thumbnails on a worker thread, then attaches it over the content
 * area on the UI thread while a busy indicator runs. Picking a filter swaps the category buttons
 * for the filter name and a back button, and back swaps them again and reads the backup slot.
 * Cancel reads and then clears that slot, and dismiss unregisters the observer.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.PVCCCore.E_CCCORE_BACKUP;
import com.oblefen.clonecameraplaystore.PVIndicator;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_MODE;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_NAVIGATION_BAR_BTN;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;
import com.oblefen.clonecameraplaystore.toolbar.FilterSelectView.E_FILTER_MODE;
import com.oblefen.clonecameraplaystore.toolbar.FilterSelectView.FilterSelectViewListener;

public class SubToolbar_Filter extends SubToolbar implements NavigationBarListener, FilterSelectViewListener {

	CCImageButton	_btnColor				= null;
	CCImageButton	_btnRetro				= null;
	CCImageButton	_btnSpecial				= null;
	
	CCImageButton	_btnBack				= null;
	
	TextView		_nameView				= null;
		
	/**
	 * Category view now in use; between its creation and its attachment to the container it is
	 * non-null but has no parent, which onButtonClicked treats as still loading.
	 */
	FilterSelectView _selectView			= null;
	
	/**
	 * Kept equal to DataManager._edittingImage._filterName by setSelectedFilterName; null means no
	 * filter is chosen.
	 */
	String		_selectedFilterName			= null;

	public SubToolbar_Filter(Context a_context) {
		super(a_context, null);
		
		LayoutInflater inflater = (LayoutInflater)a_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		if (inflater != null)
			inflater.inflate(R.layout.view_subtoolbar_filter, this);
		
		initialize();
	}

	public SubToolbar_Filter(Context a_context, AttributeSet a_attrs) {
		super(a_context, a_attrs);
		
		LayoutInflater inflater = (LayoutInflater)a_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		if (inflater != null)
			inflater.inflate(R.layout.view_subtoolbar_filter, this);
		
		initialize();
	}

	public SubToolbar_Filter(Context a_context, AttributeSet a_attrs, int a_nStyle) {
		super(a_context, a_attrs, a_nStyle);
		
		LayoutInflater inflater = (LayoutInflater)a_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		if (inflater != null)
			inflater.inflate(R.layout.view_subtoolbar_filter, this);
		
		initialize();
	}
	
	@Override
	public void initialize() {
		NavigationBar.getInstance().setMode(E_MODE.E_MODE_RESULT_EDIT_FILTER);
		NavigationBar.getInstance().addObserver(this);
		
		OnClickListener ButtonClickListener = new OnClickListener() {
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		_container		= (RelativeLayout) findViewById(R.id.sub_filter_container);
		
		_btnColor		= (CCImageButton) findViewById(R.id.sub_filter_color);
		_btnRetro		= (CCImageButton) findViewById(R.id.sub_filter_retro);
		_btnSpecial		= (CCImageButton) findViewById(R.id.sub_filter_special);
		
		_btnBack		= (CCImageButton) findViewById(R.id.sub_filter_back);
		
		_nameView		= (TextView) findViewById(R.id.sub_filter_name);
		
		// All four buttons share one listener, so every tap goes through the guards in
		// onButtonClicked.
		_btnColor.setOnClickListener(ButtonClickListener);
		_btnRetro.setOnClickListener(ButtonClickListener);
		_btnSpecial.setOnClickListener(ButtonClickListener);
		
		_btnBack.setOnClickListener(ButtonClickListener);
		
		// The backup is taken once, before any filter is chosen, and the back and cancel paths
		// later pass the displayed bitmap to getBackupImage for this same slot.
		BitmapDrawable oBitmapDrawable = (BitmapDrawable) DataManager._edittingImage.getDrawable();
		Bitmap bmp = oBitmapDrawable .getBitmap();
		
		DataManager.sharedManager().cccore.setBackupImage(bmp,  E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
		
		// At this point no button is selected and _selectView is null, so both guards pass and the
		// colour category opens.
		onButtonClicked(_btnColor);
	}
	
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	private void showColorSelectView() {
		
		PVIndicator.getInstance(_context).startAnimation(DataManager._resultActivity._container);
		
		// Assigned before the thread starts, so a tap during loading sees a non-null, unattached
		// view and is ignored.
		_selectView = new FilterSelectView(_context);
		
		// Thumbnails load on a worker thread; the view is attached on the UI thread afterwards.
		final Handler h = new Handler();
		// Inside the anonymous Runnable, this would mean the Runnable, so the toolbar is captured
		// here to be passed as the listener.
		final SubToolbar_Filter filter = this;
		new Thread(new Runnable() {
	        public void run()
	        {
	        	// Only the thumbnail loading and listener setup run off the UI thread; touching
	        	// the view hierarchy is posted below.
	        	_selectView.loadImages(E_FILTER_MODE.E_FILTER_MODE_COLOR);
	        	_selectView.setOnFilterSelectViewListener(filter);
	        	
	        	h.post(new Runnable()
	        	{
	        		public void run()
	        		{
	        			Rect oContentFrame = DataManager._resultActivity.getContentAreaSize();
	        			
	        			// The view is sized to the content rectangle, and the top margin puts it
	        			// at that rectangle's top edge inside the activity container.
	        			android.widget.FrameLayout.LayoutParams lp = 
	        					new android.widget.FrameLayout.LayoutParams
	        					(oContentFrame.width(), oContentFrame.height(), Gravity.TOP);
	        			lp.topMargin = oContentFrame.top;
	        					
	        	
	        			DataManager._resultActivity._container.addView(_selectView, lp);
	        			
	        	        PVIndicator.getInstance(_context).stopAnimation();
	        	        
	        	        // The button is marked selected only once the view is attached, so the
	        	        // isSelected guard does not block taps while loading.
	        	        _btnColor.setSelected(true);
	        		}
	        	});
				}
	    }).start();
	}
	/**
	 * Example: with Colour open, tapping Retro passes both guards, clears all three selections,
	 * dismisses the colour view and starts loading the retro one. Tapping Colour again returns at
	 * once because it is still selected.
	 */
	private void onButtonClicked(View v) {
		
		if(v.isSelected()) return;
		if(_selectView != null && _selectView.getParent() == null) return;	// its thumbnails are still loading
		
		_btnColor.setSelected(false);
		_btnRetro.setSelected(false);
		_btnSpecial.setSelected(false);
		
		// Back keeps the current view, because its branch below shows it again and reads its mode.
		if(_selectView != null && v!=_btnBack)
		{
			_selectView.dismiss();
			_selectView = null;
		}
		
		
		if(v == _btnColor) {
			showColorSelectView();
		}
		else if(v == _btnRetro) {
			
			PVIndicator.getInstance(_context).startAnimation((ViewGroup) getParent());
			
			_selectView = new FilterSelectView(_context);
			
			final Handler h = new Handler();
			final SubToolbar_Filter filter = this;
			new Thread(new Runnable() {
		        public void run()
		        {
		        	_selectView.loadImages(E_FILTER_MODE.E_FILTER_MODE_RETRO);
		        	_selectView.setOnFilterSelectViewListener(filter);
		        	
		        	h.post(new Runnable()
		        	{
		        		public void run()
		        		{
		        			Rect oContentFrame = DataManager._resultActivity.getContentAreaSize();
		        			
		        			android.widget.FrameLayout.LayoutParams lp = 
		        					new android.widget.FrameLayout.LayoutParams
		        					(oContentFrame.width(), oContentFrame.height(), Gravity.TOP);
		        			lp.topMargin = oContentFrame.top;
		        					
		        	
		        			DataManager._resultActivity._container.addView(_selectView, lp);
		        			
		        	        PVIndicator.getInstance(_context).stopAnimation();
		        	        
		        	        _btnRetro.setSelected(true);
		        		}
		        	});
					}
		    }).start();
		}
		else if(v == _btnSpecial) {
			PVIndicator.getInstance(_context).startAnimation((ViewGroup) getParent());
			
			_selectView = new FilterSelectView(_context);
			
			final Handler h = new Handler();
			final SubToolbar_Filter filter = this;
			new Thread(new Runnable() {
		        public void run()
		        {
		        	_selectView.loadImages(E_FILTER_MODE.E_FILTER_MODE_SPECIAL);
		        	_selectView.setOnFilterSelectViewListener(filter);
		        	
		        	h.post(new Runnable()
		        	{
		        		public void run()
		        		{
		        			Rect oContentFrame = DataManager._resultActivity.getContentAreaSize();
		        			
		        			android.widget.FrameLayout.LayoutParams lp = 
		        					new android.widget.FrameLayout.LayoutParams
		        					(oContentFrame.width(), oContentFrame.height(), Gravity.TOP);
		        			lp.topMargin = oContentFrame.top;
		        					
		        	
		        			DataManager._resultActivity._container.addView(_selectView, lp);
		        			
		        	        PVIndicator.getInstance(_context).stopAnimation();
		        	        
		        	        _btnSpecial.setSelected(true);
		        		}
		        	});
					}
		    }).start();
		} 
		else if(v == _btnBack) {
			// Restores browsing: the select view is shown, the editing image is hidden, the filter
			// name is cleared and the category buttons come back.
			_selectView.setVisibility(VISIBLE);
			DataManager._edittingImage.setVisibility(INVISIBLE);
			setSelectedFilterName(null);
			_nameView.setVisibility(INVISIBLE);
			_btnBack.setVisibility(INVISIBLE);
			
			_btnColor.setVisibility(VISIBLE);
			_btnRetro.setVisibility(VISIBLE);
			_btnSpecial.setVisibility(VISIBLE);
			
			BitmapDrawable oBitmapDrawable = (BitmapDrawable) DataManager._edittingImage.getDrawable();
			Bitmap oBmp = oBitmapDrawable .getBitmap();
			
			DataManager.sharedManager().cccore.getBackupImage(oBmp,  E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
			
			// All three buttons were cleared above, so the one that matches the view's current
			// category is marked selected again.
			E_FILTER_MODE eMode = _selectView.getMode();
			switch(eMode)
			{
			case E_FILTER_MODE_COLOR:
				_btnColor.setSelected(true);
				break;
			case E_FILTER_MODE_RETRO:
				_btnRetro.setSelected(true);
				break;
			case E_FILTER_MODE_SPECIAL:
				_btnSpecial.setSelected(true);
				break;
			}
		}
	}
	@Override
	public void dismiss() {
		if(_selectView != null)
			_selectView.dismiss();
		
		super.dismiss();
		
		NavigationBar.getInstance().removeObserver(this);
	}
	@Override
	public void onFilterSelected(String a_sFilterName) {
		setSelectedFilterName(a_sFilterName);
		_nameView.setText(a_sFilterName);
		_nameView.setVisibility(VISIBLE);
		_btnBack.setVisibility(VISIBLE);
		
		_btnColor.setVisibility(INVISIBLE);
		_btnRetro.setVisibility(INVISIBLE);
		_btnSpecial.setVisibility(INVISIBLE);
	}
	
	/**
	 * Setting the name here keeps the field and the editing image's _filterName in step; passing
	 * null clears both.
	 */
	private void setSelectedFilterName(String a_sName)
	{
		_selectedFilterName = a_sName;
		DataManager._edittingImage._filterName = _selectedFilterName;
	}
	@Override
	public void applyProcess() {
	}
	
	@Override
	public boolean preProcess() {
		return true;
	}
	
	@Override
	public boolean onNavigationBtnClicked(E_NAVIGATION_BAR_BTN a_eButton) {
		switch (a_eButton) {
		case E_NAVIGATION_BAR_BTN_DONE:
			applyProcess();
			break;
		case E_NAVIGATION_BAR_BTN_CANCEL:
			BitmapDrawable oBitmapDrawable = (BitmapDrawable) DataManager._edittingImage.getDrawable();
			Bitmap oBmp = oBitmapDrawable .getBitmap();
			
			DataManager.sharedManager().cccore.getBackupImage(oBmp,  E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
			
			DataManager.sharedManager().cccore.setBackupImage(null, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
			break;
		default:
			break;
		}
		
		// Returns false for every button.
		return false;
	}
}
