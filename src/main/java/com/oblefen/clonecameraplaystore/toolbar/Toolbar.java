package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class Toolbar extends RelativeLayout {

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
	}

	public SubToolbar getCurSubToolbar() {
		return null;
	}

	public void dismissAllSubViews() {
	}
}
