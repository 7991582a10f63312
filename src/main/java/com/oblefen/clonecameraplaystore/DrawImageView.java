package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

// the shown shot with its mask: one finger marks what to clone (a brush stroke, or a loop that is filled), two fingers zoom
public class DrawImageView extends TouchImageView {
	/**
	 * Called on every ACTION_UP on a shot past the base, whether or not a stroke was made.
	 */
	public interface DrawImageViewListenr {
		void DrawImageView_onTouchUp();
	}

	private static final float BRUSH_WIDTH = 20.0f;	// in mask pixels

	public PVProgressBar _pTargetProgress = null;

	private DataManager _pData = DataManager.sharedManager();
	private DrawImageViewListenr _listener = null;
	private Bitmap _oDrawBitmap = null;			// the preview with its mask, in mask size
	private int _nStep = 0;						// the shown shot
	private boolean _bBrushMode = true;
	private ArrayList<PointF> _arrPoints = null;	// the stroke under the finger, in mask coordinates
	private ArrayList<ArrayList<byte[]>> _arrUndoMasks = new ArrayList<ArrayList<byte[]>>();	// per shot, its mask before each stroke

	public DrawImageView(Context context) {
		super(context);
		// One undo list per shot, so `_arrUndoMasks.get(_nStep)` holds for every step below
		// MAX_PHOTO.
		for (int i = 0; i < DataManager.MAX_PHOTO; i++) {
			_arrUndoMasks.add(new ArrayList<byte[]>());
		}
	}

	public void setListener(DrawImageViewListenr a_Listener) {
		_listener = a_Listener;
	}

	public void setSize(int width, int height) {
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// The bitmap is mask-sized, not view-sized. The image matrix scales it onto the view, and
		// toMask undoes that.
		_oDrawBitmap = Bitmap.createBitmap(_pData.cccore.getMaskWidth(), _pData.cccore.getMaskHeight(), Bitmap.Config.ARGB_8888);
		setImageBitmap(_oDrawBitmap);
		// The context must be a MaskView, or this cast throws.
		reloadDrawMask(((MaskView)getContext())._nCurImgIdx);
	}

	public void setBrushMode(boolean brush) {
		_bBrushMode = brush;
	}

	// takes back the last stroke of the shown shot
	public void undoCycle() {
		// Each finished stroke pushed one saved mask here and one path into DataManager, so both
		// drop their last entry together.
		ArrayList<byte[]> undo = _arrUndoMasks.get(_nStep);
		if (undo.size() == 0)
			return;
		_pData.cccore.restoreMask(undo.remove(undo.size() - 1), _nStep);
		ArrayList<ArrayList<PointF>> path = _pData.getMaskPath(_nStep);
		path.remove(path.size() - 1);
		refresh(null);
	}

	// takes back every stroke of the shown shot
	public void undoAll() {
		_pData.cccore.clearMask(_nStep);
		_arrUndoMasks.get(_nStep).clear();
		_pData.getMaskPath(_nStep).clear();
		refresh(null);
	}

	public void reloadDrawMask(int idx) {
		_nStep = idx;
		_pData.cccore.loadPreview(_oDrawBitmap, idx);
		refresh(null);
	}

	// hands the masks to the core: a stroke still under a finger goes into its mask too
	public void saveMask() {
		// Starts at 1 because shot 0 is the base and never takes strokes.
		for (int i = 1; i < _pData.savedCount(); i++) {
			_pData.cccore.accumulateMask(i);
		}
	}

	public void releaseResources() {
		setImageBitmap(null);
		if (_oDrawBitmap != null) {
			_oDrawBitmap.recycle();
			_oDrawBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the base shot is not marked, only zoomed
		if (_nStep == 0)
			return super.onTouchEvent(event);

		PointF pt = toMask(event.getX(), event.getY());
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// One byte per mask pixel. The snapshot is taken before the stroke draws, so undo
			// returns the mask as it was.
			byte[] mask = new byte[_pData.cccore.getMaskWidth() * _pData.cccore.getMaskHeight()];
			_pData.cccore.saveMask(mask, _nStep);
			_arrUndoMasks.get(_nStep).add(mask);
			_arrPoints = new ArrayList<PointF>();
			_arrPoints.add(pt);
			// A line from a point to itself leaves a dot, so a tap without a move still marks.
			_pData.cccore.drawTransparentLine(_nStep, pt, pt, BRUSH_WIDTH);
			refresh(bound(pt, pt));
			// Matched by progressDown on ACTION_UP or ACTION_CANCEL. The bar must be set before
			// the first touch on a shot past 0.
			_pTargetProgress.progressUp();
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			// Null once a second finger dropped the stroke. The move then goes to the base class
			// and zooms.
			if (_arrPoints != null) {
				PointF prev = _arrPoints.get(_arrPoints.size() - 1);
				_arrPoints.add(pt);
				_pData.cccore.drawTransparentLine(_nStep, prev, pt, BRUSH_WIDTH);
				refresh(bound(prev, pt));
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// the system takes the touch: the hold bar goes down and, as below, the stroke begun is dropped
			_pTargetProgress.progressDown();
		case MotionEvent.ACTION_POINTER_DOWN:
			// a second finger zooms: the stroke begun is dropped
			if (_arrPoints != null) {
				ArrayList<byte[]> undo = _arrUndoMasks.get(_nStep);
				_pData.cccore.clearMask(_nStep);
				// Popping the snapshot keeps the undo list at one entry per finished stroke.
				_pData.cccore.restoreMask(undo.remove(undo.size() - 1), _nStep);
				_arrPoints = null;
				refresh(null);
			}
			// Falls to the base class, so the second finger starts the zoom.
			break;
		case MotionEvent.ACTION_UP:
			if (_arrPoints != null) {
				if (!_bBrushMode) {
					// the loop closes from its last point to its first
					_pData.cccore.drawTransparentLine(_nStep, pt, _arrPoints.get(0), BRUSH_WIDTH);
					_pData.cccore.fillClosedLoop(_nStep);
				}
				// Commits the stroke into the shot's mask. Its points, in mask coordinates, go
				// into the shot's path for undo.
				_pData.cccore.accumulateMask(_nStep);
				_pData.addMaskPointAt(_nStep, _arrPoints);
				_arrPoints = null;
				refresh(null);
			}
			_pTargetProgress.progressDown();
			if (_listener != null)
				_listener.DrawImageView_onTouchUp();
			return true;
		}
		return super.onTouchEvent(event);
	}

	// a point of the view in mask coordinates
	private PointF toMask(float x, float y) {
		Matrix inverse = new Matrix();
		// If the matrix can't be inverted, invert leaves `inverse` as the identity and view points
		// pass through unchanged.
		getImageMatrix().invert(inverse);
		float[] pt = { x, y };
		inverse.mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	private RectF bound(PointF p1, PointF p2) {
		// Widened by the brush so the line's edges repaint. Example: (10,10) to (30,5) with width
		// 20 gives (-10,-15,50,30).
		return new RectF(Math.min(p1.x, p2.x) - BRUSH_WIDTH, Math.min(p1.y, p2.y) - BRUSH_WIDTH,
				Math.max(p1.x, p2.x) + BRUSH_WIDTH, Math.max(p1.y, p2.y) + BRUSH_WIDTH);
	}

	// paints the mask and the stroke of the shown shot over its preview, inside the bound (all of it when null)
	private void refresh(RectF bound) {
		if (bound == null)
			bound = new RectF(0, 0, _oDrawBitmap.getWidth(), _oDrawBitmap.getHeight());
		_pData.cccore.drawMaskAndLine(_oDrawBitmap, _nStep, bound);
		invalidate();
	}
}
