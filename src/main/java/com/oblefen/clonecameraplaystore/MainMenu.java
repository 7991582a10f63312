package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

public class MainMenu extends RelativeLayout {
	public MainMenu(Context context, Activity activity) {
		super(context);
	}

	public void close() {
	}
}
