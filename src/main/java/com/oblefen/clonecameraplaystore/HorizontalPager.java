package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.view.ViewGroup;

public class HorizontalPager extends ViewGroup {
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	public HorizontalPager(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
	}

	public void setCurrentScreen(int screen, boolean animate) {
	}
}
