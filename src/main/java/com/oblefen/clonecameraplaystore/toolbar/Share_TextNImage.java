/*
 * Shows a popup where the user types a message to post with the result image, opened by the share
 * menu in Facebook or Twitter mode. setType picks the visible header and adds a dimmed, clickable
 * background next to the menu. Confirm in Facebook mode starts a busy indicator and uploads
 * through FacebookEngine, whose listener posts a success or failure code to a main-thread Handler;
 * that Handler shows a toast and dismisses. dismiss hides the keyboard, stops the indicator, shows
 * the menu again and removes the background.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookEngine;
import com.facebook.android.FacebookError;
import com.oblefen.clonecameraplaystore.CCImageButton;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.PVIndicator;
import com.oblefen.clonecameraplaystore.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Share_TextNImage extends SubPopup {

	enum E_SHARE_TEXTNIMAGE_TYPE{
		E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK,
		E_SHARE_TEXTNIMAGE_TYPE_TWITTER
	};
	
	/**
	 * A full-size translucent view placed under the popup; it is removed and cleared in dismiss.
	 */
	View _backGround = null;
	View _titleFaceBook = null;
	View _titleTwitter = null;
	TextView _textCount = null;
	EditText _editText = null; 
	CCImageButton _btnConfirm = null;
	CCImageButton _btnCancel = null;
	CCImageButton _btnLogout = null;
	ImageView _thumbnail = null;

	/**
	 * Created in initialize, on the thread that builds the popup, so upload callbacks are handled
	 * on that thread's looper.
	 */
	FaceBookHandler _handler = null;
	
	E_SHARE_TEXTNIMAGE_TYPE _mode = E_SHARE_TEXTNIMAGE_TYPE.E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK;

	/**
	 * The view that opened this popup. setType needs it to be set first, and dismiss makes it
	 * visible again.
	 */
	public View _paranetView = null;
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	public Share_TextNImage(Context context) {
		super(context);
		// initialize runs only after inflation succeeds; if no inflater is returned, the view
		// fields stay null.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.share_text_n_image, this);
            initialize();
        }
	}

	public Share_TextNImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.share_text_n_image, this);
            initialize();
        }
	}

	////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void dismiss(){
		// Teardown first hides the keyboard and stops the indicator, so a cancel during an upload
		// still clears the busy animation.
		hideKeyboard();
		
		PVIndicator indicator = PVIndicator.getInstance(_context);
		indicator.stopAnimation();
		
		// Both references are cleared after use, so a repeated dismiss skips these steps.
		if( _paranetView != null ){
			_paranetView.setVisibility(View.VISIBLE);
		
			_paranetView = null;
		}
		
		if( _backGround != null ){
			((ViewGroup) _backGround.getParent()).removeView(_backGround);
			_backGround = null;
		}
		
		super.dismiss();
	}
	
	@Override
	protected void initialize(){
		_handler = new FaceBookHandler();
		
		_backGround = new View(_context);
		_titleFaceBook = findViewById(R.id.share_textnimage_title_facebook);
		_titleTwitter = findViewById(R.id.share_textnimage_title_twitter);
		_textCount = (TextView) findViewById(R.id.share_textnimage_text_count);
		_editText = (EditText) findViewById(R.id.share_textnimage_edittext);		
		_thumbnail = (ImageView) findViewById(R.id.share_textnimage_thumbnail);

		_btnConfirm = (CCImageButton) findViewById(R.id.share_textnimage_confirm);
		_btnCancel = (CCImageButton) findViewById(R.id.share_textnimage_cancel);
		_btnLogout = (CCImageButton) findViewById(R.id.share_textnimage_logout_btn);
		
		OnClickListener ButtonClickListener = new OnClickListener() {
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		_btnConfirm.setOnClickListener(ButtonClickListener);
		// Confirm starts disabled and turns on only once the text is non-empty.
		_btnConfirm.setEnabled(false);
		_btnCancel.setOnClickListener(ButtonClickListener);
		_btnLogout.setOnClickListener(ButtonClickListener);
				
		TextWatcher edittextWatcher = new TextWatcher(){

			public void afterTextChanged(Editable s) {
				int len = _editText.length();
				if( len == 0){
					_btnConfirm.setEnabled(false);
				}
				else{
					_btnConfirm.setEnabled(true);
				}
				// The counter shows the current length over 90; for example, 12 characters read
				// "12/90". In Facebook mode the counter is hidden.
				_textCount.setText(_editText.length() + "/90");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		_editText.addTextChangedListener(edittextWatcher);	
				
		_thumbnail.setImageBitmap(DataManager._resultActivity.getResultBitmapImage());
		
		Handler oHandler = new Handler();
		// The keyboard request is posted so it runs after the constructor and the caller's addView
		// have finished, when the edit text is in the window.
		oHandler.post(new Runnable() {
			
			public void run() {
				showKeyboard();
		
			}
		});
	}
	
	private void showKeyboard(){		
		_editText.setFocusable(true);
		_editText.requestFocusFromTouch();
				
		InputMethodManager imm = (InputMethodManager)this._context.getSystemService(Context.INPUT_METHOD_SERVICE);		
		// SHOW_FORCED keeps the soft keyboard open even though focus was not given by a user tap.
		imm.showSoftInput(_editText, InputMethodManager.SHOW_FORCED);
	}
	

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)this._context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	/**
	 * Sets the mode and hides the other service's header; in Facebook mode the character counter
	 * is hidden as well.
	 */
	public void setType(E_SHARE_TEXTNIMAGE_TYPE a_eType){
		if( a_eType == E_SHARE_TEXTNIMAGE_TYPE.E_SHARE_TEXTNIMAGE_TYPE_TWITTER ){
			_titleFaceBook.setVisibility(View.INVISIBLE);
		}
		else{ //E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK
			_titleTwitter.setVisibility(View.INVISIBLE);
			_textCount.setVisibility(View.INVISIBLE);
		}
		
		_mode = a_eType;
		
		// The background copies the parent container's own layout params, which are cast to
		// FrameLayout.LayoutParams, so that container must sit in a FrameLayout.
		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) ((ViewGroup) _paranetView.getParent()).getLayoutParams();
		
		_backGround.setLayoutParams(l);		
		_backGround.setClickable(true);
		// The clickable, alpha-175 black background dims the screen and absorbs taps meant for
		// views beneath it. The share menu adds the popup after this call, so the popup is drawn
		// above it.
		_backGround.setBackgroundColor(Color.argb(175, 0, 0, 0));
		
		((ViewGroup) _paranetView.getParent()).addView(_backGround);
	}
	
	private void onButtonClicked(View v) {
		
		// In Facebook mode confirm does not dismiss; the popup stays open until FaceBookHandler
		// gets the upload result.
		if( v == _btnConfirm ){
			switch (_mode) {
			case E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK:
				PVIndicator indicator = PVIndicator.getInstance(_context);
				indicator.startAnimation(DataManager._resultActivity._container);
								
				// The indicator is attached to the result activity's container, and the bitmap is
				// read again at post time rather than taken from the thumbnail.
				FacebookEngine.getInstance().feedWithImage(DataManager._resultActivity.getResultBitmapImage(), _editText.getText().toString(), new ImageUploadListener());
				hideKeyboard();
				break;
			case E_SHARE_TEXTNIMAGE_TYPE_TWITTER:
				// In Twitter mode confirm posts nothing and only closes the popup.
				dismiss();
				break;
			}
		}
		else if( v == _btnCancel ){
			dismiss();
		}
		else if( v == _btnLogout ){
			switch (_mode) {
			case E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK:
				// Logout affects only the Facebook session; both modes then close the popup.
				FacebookEngine.getInstance().logout();
				break;
			}			
			dismiss();
		}

	}

    public class ImageUploadListener implements AsyncFacebookRunner.RequestListener {

		
		public void onComplete(String response, Object state) {
			// Message 0 means success; every error callback sends 1.
			_handler.sendEmptyMessage(0);
		}

		
		public void onIOException(IOException e, Object state) {
			_handler.sendEmptyMessage(1);			
		}

		
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			_handler.sendEmptyMessage(1);			
		}

		
		public void onMalformedURLException(MalformedURLException e, Object state) {
			_handler.sendEmptyMessage(1);			
		}

		
		public void onFacebookError(FacebookError e, Object state) {
			_handler.sendEmptyMessage(1);			
		}
	}
	
    class FaceBookHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			// Any message other than 0 counts as failure. Either way the popup dismisses itself,
			// which also stops the indicator.
			if( msg.what == 0 ){
				Toast.makeText(_context,"Image was uploaded successfully.\n", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(_context,"Failed to upload Image\n", Toast.LENGTH_SHORT).show();
			}
			
			dismiss();
		}		
	}
}
