package com.oblefen.clonecameraplaystore;

import android.view.InputDevice;
import android.view.MotionEvent;

// Test helper: touch events as a touchscreen reports them
final class Fingers {
	// one or more fingers at view points x0, y0, x1, y1, ... at the given time
	static MotionEvent event(long time, int action, float... xy) {
		// An odd count drops the last value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids run 0..n-1 in the order the points are given.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		// For ACTION_POINTER_DOWN or UP, the caller must put the pointer index into the action
		// itself.
		return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
