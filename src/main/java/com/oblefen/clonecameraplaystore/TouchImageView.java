/*
 * Keeps the user's pan and zoom in the public matrix and shows the image through a fit-center
 * matrix followed by it, rebuilt in applyMatrix after each layout and each move. onTouchEvent runs
 * a small state machine: down starts DRAG, a second finger switches to ZOOM, and any finger
 * lifting ends both; last and oldDist carry the previous midpoint and finger spacing between move
 * events.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

// the picture fitted into the view; one finger moves it, two fingers zoom it (matrix holds the move and zoom)
public class TouchImageView extends ImageView {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	public Matrix matrix = new Matrix();
	float maxScale = 3.0f;
	PointF last = new PointF();
	float oldDist = 1.f;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit depends on the view's size, so it is rebuilt whenever layout runs.
		applyMatrix();
	}

	// fits the picture into the view, then moves and zooms it by matrix
	void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		// Applied after the fit, so matrix works in view pixels.
		m.postConcat(matrix);
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			last.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			float[] v = new float[9];
			matrix.getValues(v);
			if (mode == ZOOM) {
				float fX = (event.getX(0) + event.getX(1)) / 2;
				float fY = (event.getY(0) + event.getY(1)) / 2;
				float newDist = spacing(event);
				// The target scale is clamped to 1..maxScale and turned into a step factor: scale
				// 1.5 with spacing 100 to 120 gives 1.8, a step of 1.2; at scale 3 the step is 1.
				float scale = Math.max(1.0f, Math.min(maxScale, v[Matrix.MSCALE_X] * newDist / oldDist)) / v[Matrix.MSCALE_X];
				// Pans by the midpoint's move, then zooms around the new midpoint.
				matrix.postTranslate(fX - last.x, fY - last.y);
				matrix.postScale(scale, scale, fX, fY);
				oldDist = newDist;
				last.set(fX, fY);
			} else if (mode == DRAG) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				last.set(event.getX(), event.getY());
			}
			// the zoomed picture keeps covering the place it was fitted into
			matrix.getValues(v);
			// For width 1000 at scale 2, the translation stays within -1000..0.
			v[Matrix.MTRANS_X] = Math.min(0, Math.max(getWidth() * (1 - v[Matrix.MSCALE_X]), v[Matrix.MTRANS_X]));
			v[Matrix.MTRANS_Y] = Math.min(0, Math.max(getHeight() * (1 - v[Matrix.MSCALE_Y]), v[Matrix.MTRANS_Y]));
			matrix.setValues(v);
			applyMatrix();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// After one of two fingers lifts, the remaining finger does nothing until a new down.
			mode = NONE;
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
}
