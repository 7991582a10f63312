package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.widget.RelativeLayout;

public class MainSetting extends RelativeLayout {
	public MainSetting(Context context) {
		super(context);
	}

	public void close() {
	}
}
