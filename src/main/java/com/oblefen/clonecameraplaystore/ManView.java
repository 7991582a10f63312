package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ManView extends View {
	float[] _arrLinePoint = null;
	ArrayList<PointF> _oAnimationPointArray = null;
	float _scaleFactor = 1.0f;
	int _nArrayIdx = 0;
	int _nSign = 1;

	public ManView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
