package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

// the guide figure: draws the line the guide's hand has drawn so far
public class ManView extends View {
	float[] _arrLinePoint = null;
	ArrayList<PointF> _oAnimationPointArray = null;
	float _scaleFactor = 1.0f;
	int _nArrayIdx = 0;
	int _nSign = 1;

	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ManView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scaleFactor = getResources().getDisplayMetrics().density;
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(3 * _scaleFactor);
		_paint.setColor(0xFFF9AC04);
	}

	// going (_nSign 1) the line follows the drawn path as far as _nArrayIdx;
	// coming back (-1) the whole path and its mirror as far as the mirror of _nArrayIdx
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_arrLinePoint == null)
			return;
		int nCount = (_nSign == 1) ? _nArrayIdx + 1 : _oAnimationPointArray.size() * 2 - _nArrayIdx;
		Path path = new Path();
		path.moveTo(_arrLinePoint[0] * _scaleFactor, _arrLinePoint[1] * _scaleFactor);
		for (int i = 1; i < nCount; i++) {
			path.lineTo(_arrLinePoint[i * 2] * _scaleFactor, _arrLinePoint[i * 2 + 1] * _scaleFactor);
		}
		canvas.drawPath(path, _paint);
	}
}
