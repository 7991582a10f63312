/*
 * TextView subclass with no behaviour of its own; its three constructors pass code-creation and
 * layout-inflation arguments straight to TextView.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CCTextView extends TextView {

	public CCTextView(Context context) {
		super(context);
	}

	public CCTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CCTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
