/*
 * Tool strip whose four buttons open one editing tool at a time over ResultActivity, reached
 * through DataManager._resultActivity. A tap first clears any open tool and text box and puts the
 * activity in edit mode, then either adds a Text_Input_View with the navigation bar in text mode
 * and Done off, or adds the matching SubToolbar at the bottom, refits the editing view and calls
 * preProcess. Once show registers it with the NavigationBar, Done stamps any pending TextBox into
 * a copy of the editing bitmap.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.EdittingImageView;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.ResultActivity;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_MODE;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_NAVIGATION_BAR_BTN;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;

public class Toolbar extends RelativeLayout implements NavigationBarListener {

	Context			_context		= null;

	CCImageButton	_btnFilter		= null;
	CCImageButton	_btnAdjust		= null;
	CCImageButton	_btnCrop		= null;
	CCImageButton	_btnText		= null;

	/**
	 * The open filter, adjust or crop panel; null when none is open or the text tool is active.
	 */
	SubToolbar		_curSubToolbar	= null;

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null){
			inflater.inflate(R.layout.view_toolbar, this);
		}

		initialize();
	}

	/**
	 * Must run after inflation, since it finds the buttons in view_toolbar.
	 */
	public void initialize() {
		OnClickListener ButtonClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};

		_btnFilter	= (CCImageButton)findViewById(R.id.toolbar_filter);
		_btnAdjust	= (CCImageButton)findViewById(R.id.toolbar_adjust);
		_btnCrop	= (CCImageButton)findViewById(R.id.toolbar_crop);
		_btnText	= (CCImageButton)findViewById(R.id.toolbar_text);

		_btnFilter.setOnClickListener(ButtonClickListener);
		_btnAdjust.setOnClickListener(ButtonClickListener);
		_btnCrop.setOnClickListener(ButtonClickListener);
		_btnText.setOnClickListener(ButtonClickListener);
	}

	public void show() {
		//Registered after ResultActivity, so the text is drawn before its Done keeps the image
		NavigationBar.getInstance().addObserver(this);
		setVisibility(VISIBLE);
	}

	public SubToolbar getCurSubToolbar() {
		return _curSubToolbar;
	}

	public void dismissAllSubViews() {
		if(_curSubToolbar != null) {
			_curSubToolbar.dismiss();
			_curSubToolbar = null;
		}

		ResultActivity oActivity = DataManager._resultActivity;
		if(oActivity._textBox != null) {
			// The text box's timer is stopped before the box leaves the container.
			oActivity._textBox._timer.cancel();
			((ViewGroup)oActivity._textBox.getParent()).removeView(oActivity._textBox);
			oActivity._textBox = null;
		}

		// Clearing every selection lets the next tap on any button through the isSelected check.
		_btnFilter.setSelected(false);
		_btnAdjust.setSelected(false);
		_btnCrop.setSelected(false);
		_btnText.setSelected(false);
	}

	private void onButtonClicked(View v) {
		// A tap on the tool already open is ignored.
		if(v.isSelected()) return;

		dismissAllSubViews();

		ResultActivity oActivity = DataManager._resultActivity;
		oActivity.setEditMode(true);

		if(v == _btnText) {
			NavigationBar.getInstance().setMode(E_MODE.E_MODE_RESULT_EDIT_TEXT);
			NavigationBar.getInstance().setBtnEnable(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_DONE, false);
			oActivity._container.addView(new Text_Input_View(_context),
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			if(v == _btnFilter) {
				_curSubToolbar = new SubToolbar_Filter(_context);
			} else if(v == _btnAdjust) {
				_curSubToolbar = new SubToolbar_Adjust(_context);
			} else if(v == _btnCrop) {
				_curSubToolbar = new SubToolbar_Crop(_context);
			}

			//Sub toolbar sits above the toolbar
			Resources res = getResources();
			// Height and bottom margin come from ResultActivity's dp values converted to pixels by
			// DataManager.dpToPx.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int)DataManager.dpToPx(oActivity.DP_SUBTOOLBAR_HEIGHT, res), Gravity.BOTTOM);
			lp.bottomMargin = (int)DataManager.dpToPx(oActivity.DP_SUBTOOLBAR_MARGIN_BOTTOM, res);
			oActivity._container.addView(_curSubToolbar, lp);

			// The editing view is refitted after the panel is added and before preProcess runs.
			oActivity.adjustEdittingViewSize(ResultActivity.E_FIT_MODE.E_FIT_MODE_AUTO, false);
			_curSubToolbar.preProcess();
		}
		// Selected last, marking this tool open for the check at the top.
		v.setSelected(true);
	}

	//Draws the text box into a copy of the editing image, from the view's size to the bitmap's
	private void drawTextBox(TextBox a_oTextBox) {
		EdittingImageView oEditing = DataManager._edittingImage;
		Bitmap oBmp = ((BitmapDrawable)oEditing.getDrawable()).getBitmap();
		// A mutable copy, since Canvas needs one; the original bitmap is left unchanged and
		// replaced in the view at the end.
		Bitmap oNewBmp = oBmp.copy(Bitmap.Config.ARGB_8888, true);

		Matrix oMatrix = new Matrix(a_oTextBox._TextMatrix);
		// Maps view pixels to bitmap pixels: a 2000 px wide bitmap in a 1000 px wide view scales
		// the text by 2.
		oMatrix.postScale((float)oBmp.getWidth() / oEditing.getWidth(), (float)oBmp.getHeight() / oEditing.getHeight());

		Canvas oCanvas = new Canvas(oNewBmp);
		// Bitmap filtering smooths the text when it is scaled.
		oCanvas.drawBitmap(((BitmapDrawable)a_oTextBox.getDrawable()).getBitmap(), oMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		oEditing.setImageBitmap(oNewBmp);
	}

	@Override
	public boolean onNavigationBtnClicked(E_NAVIGATION_BAR_BTN a_eButton) {
		switch (a_eButton) {
		case E_NAVIGATION_BAR_BTN_DONE:
			if(DataManager._resultActivity._textBox != null) {
				drawTextBox(DataManager._resultActivity._textBox);
			}
			break;
		default:
			break;
		}
		return false;
	}
}
