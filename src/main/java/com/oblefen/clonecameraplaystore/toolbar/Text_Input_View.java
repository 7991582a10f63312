/*
 * Popup with a text field that collects up to three lines and turns them into a TextBox overlay.
 * It registers with the shared NavigationBar when created and unregisters in dismiss, so Done and
 * Cancel reach onNavigationBtnClicked only while it is open. A text watcher caps the line count
 * and keeps Done enabled only for non-blank text. Done builds the TextBox in this popup's parent
 * and dismisses; Cancel just dismisses.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBar.E_NAVIGATION_BAR_BTN;
import com.oblefen.clonecameraplaystore.navigationbar.NavigationBarListener;

public class Text_Input_View extends SubPopup implements NavigationBarListener {
	TextView		_textView = null;
	int				_nPrevLineCount = 0;
	final int		MAX_LINE = 3;
	Context			_context;
	
	public Text_Input_View(Context context) {
		super(context);
		_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.text_input_view, this);
			
			initialize();
		}
	}
	public Text_Input_View(Context context, AttributeSet attr) {
		super(context, attr);
		_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
                inflater.inflate(R.layout.text_input_view, this);
                
                initialize();
        }

    }
	
    private void showKeyboard()
    {
        // keyboard enable to top edit text
        _textView.requestFocusFromTouch();
        // make keyboard visible
        InputMethodManager imm = (InputMethodManager)_context.getSystemService( Context.INPUT_METHOD_SERVICE); 
        imm.showSoftInput(_textView, InputMethodManager.SHOW_FORCED);
    }
    
    @Override
    protected void initialize() {
    	_textView = (TextView)findViewById(R.id.input_edit_text);
    	
    	NavigationBar oNaviBar = NavigationBar.getInstance();
    	oNaviBar.addObserver(this);
    	_textView.setFocusable(true);
    	
    	final Handler oHandler = new Handler();
    	
    	// Posted so the keyboard request runs after construction and inflation have finished.
    	oHandler.post(new Runnable() {
			@Override
			public void run() {
				showKeyboard();
			}
		});
    	
    	_textView.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable editable) {
    			// limit the line count and turn wrapped lines into explicit line breaks
    			int lineCount = _textView.getLineCount();
    			
    			// Over the limit, the last character is removed; editing here re-enters this
    			// watcher.
    			if(MAX_LINE < lineCount) {
    				editable.delete(editable.length()-1, editable.length());
    			}
    			
    			// A line-count rise without a typed newline means the last character soft-wrapped,
    			// so a newline goes before it; a previous count of 0 skips the first change.
    			if(_nPrevLineCount != 0 && lineCount > _nPrevLineCount && editable.charAt(editable.length()-1) != '\n') {
    				editable.insert(editable.length()-1, "\n");
    			}
    			
    			// Blank or whitespace-only text disables Done.
    			int len = _textView.getText().toString().trim().length();
				if(len == 0) {
					NavigationBar.getInstance().setBtnEnable(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_DONE, false);
				}
				else {
					NavigationBar.getInstance().setBtnEnable(E_NAVIGATION_BAR_BTN.E_NAVIGATION_BAR_BTN_DONE, true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				_nPrevLineCount = _textView.getLineCount();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
		});
    }
    
    
    protected void endInput() {
    	CharSequence text = _textView.getText();
    	// Empty text does nothing and leaves the popup open.
    	if(text.length() >= 1) {
    		TextBox oTextBox = new TextBox(_context);
    		oTextBox._oString = text.toString();
    		ViewGroup parent = (ViewGroup)getParent();
    		oTextBox.setScaleType(ImageView.ScaleType.MATRIX);
    		parent.addView(oTextBox);
    		// The field's pixel text size becomes the starting size, with scaling on so the
    		// enlarged bitmap is fitted back to it.
    		oTextBox.setText(text.toString(), _textView.getTextSize(),Paint.Align.CENTER, true);
    		// Publishes the new box on the result activity.
    		DataManager._resultActivity._textBox = oTextBox;
    		dismiss();
    	}
    }
    
    @Override
    public void dismiss() {
		InputMethodManager imm = (InputMethodManager)_context.getSystemService( Context.INPUT_METHOD_SERVICE); 
		// Keyboard is hidden and the observer removed before the base dismiss, so later button
		// clicks no longer reach this popup.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		
		NavigationBar.getInstance().removeObserver(this);
    	
    	super.dismiss();
    }
    
	@Override
	public boolean onNavigationBtnClicked(E_NAVIGATION_BAR_BTN a_eButton) {
		// True only for Done; Cancel and other buttons return false.
		boolean bResult = false;
		
		switch (a_eButton) {
		case E_NAVIGATION_BAR_BTN_DONE:
			endInput();
			bResult = true;
			break;

		case E_NAVIGATION_BAR_BTN_CANCEL:
			dismiss();
			break;
			
		default:
			break;
		}
		
		
		return bResult;
	}
}
