/*
 * Robolectric tests that drive the mask screen as a user would and check what lands in the core's
 * masks. open() takes coloured shots, builds MaskView and picks out the drawing view and the mask
 * size. Tests then feed clicks, touches and looper time through the helpers, and read back three
 * things: the mask bytes of a step, its stored stroke paths and the pixels the view shows. Every
 * test calls open() first, because the helpers read the fields it sets. Touches are aimed through
 * the drawing view's image matrix, so a mask point is hit correctly at the fitted scale and after
 * a zoom.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaskViewTest {
	private static final int GREEN = Color.GREEN;
	private MaskView _activity;
	private DrawImageView _draw;
	private DataManager _data;
	/**
	 * Mask size from the core, set on each open; every mask array is W * H bytes in rows of W.
	 */
	private int W, H;
	/**
	 * Clock for synthetic events; send advances it, so the events of one test keep strictly rising
	 * times whatever the system clock does.
	 */
	private long _time;

	// CameraView's Next after shots of these colours: MaskView opened and laid out
	private void open(boolean guide, int... colors) {
		// Guide flag and resized bitmaps are set on the data before the activity is built, so the
		// screen starts from them.
		_data = Shots.take(colors);
		_data.setGuideOn(guide);
		_data.makeBitmapResized();
		_activity = Robolectric.buildActivity(MaskView.class).setup().get();
		// Runs what setup posted to the main looper, so the views are laid out before sizes or
		// matrices are read.
		ShadowLooper.idleMainLooper();
		// The drawing view is taken as the first child of the mask container.
		_draw = (DrawImageView)((ViewGroup)_activity.findViewById(R.id.viewMaskContainer)).getChildAt(0);
		W = _data.cccore.getMaskWidth();
		H = _data.cccore.getMaskHeight();
	}

	private void click(int id) {
		// The looper is idled after the click so work posted by the handler has run before the
		// test asserts.
		_activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void idle(int ms) {
		// Advances the main looper's clock, firing delayed messages such as the hold bar's
		// progress steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// a touch of one or more fingers at view points x0, y0, x1, y1, ...
	private boolean send(View view, int action, float... xy) {
		// Each event is 20 ms after the one before it in the same test.
		_time += 20;
		return view.dispatchTouchEvent(Fingers.event(_time, action, xy));
	}

	// a pinch of two fingers from distance d0 to d1 about the view's centre, the first finger landing first
	private void pinch(View view, float d0, float d1) {
		// Fingers sit on the horizontal line through the centre; with d0 = 40 they start at cx -
		// 20 and cx + 20.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		send(view, MotionEvent.ACTION_DOWN, cx - d0 / 2, cy);
		// The pointer index 1 shifted into the action marks the second finger as the one going
		// down; both positions are given.
		send(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d0 / 2, cy, cx + d0 / 2, cy);
		// The fingers spread from d0 to d1, so pinch(40, 400) asks for a tenfold zoom.
		send(view, MotionEvent.ACTION_MOVE, cx - d1 / 2, cy, cx + d1 / 2, cy);
		// The second finger lifts first, then the first one, mirroring how they landed.
		send(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d1 / 2, cy, cx + d1 / 2, cy);
		send(view, MotionEvent.ACTION_UP, cx - d1 / 2, cy);
	}

	// the view point where the mask point is shown
	private float[] onView(float mx, float my) {
		float[] pt = { mx, my };
		// mapPoints maps in place from drawable (mask) coordinates to view coordinates.
		_draw.getImageMatrix().mapPoints(pt);
		return pt;
	}

	// a finger drawn through mask points x0, y0, x1, y1, ... as the user aims at what is shown
	private void stroke(float... xy) {
		// The first pair is sent as DOWN and each later pair as MOVE; two pairs give one DOWN, one
		// MOVE and one UP.
		float[] pt = onView(xy[0], xy[1]);
		send(_draw, MotionEvent.ACTION_DOWN, pt);
		for (int i = 2; i < xy.length; i += 2) {
			pt = onView(xy[i], xy[i + 1]);
			send(_draw, MotionEvent.ACTION_MOVE, pt);
		}
		// UP repeats the last point so the stroke ends where it was last drawn.
		send(_draw, MotionEvent.ACTION_UP, pt);
	}

	private byte[] mask(int step) {
		byte[] m = new byte[W * H];
		// Non-zero bytes are marked pixels; the array is freshly zeroed, so it only holds what
		// saveMask copies.
		_data.cccore.saveMask(m, step);
		return m;
	}

	private boolean marked(int step, float mx, float my) {
		// Coordinates are truncated before indexing; with W = 100, point (50.7, 10.2) reads byte
		// 10 * 100 + 50 = 1050.
		return mask(step)[(int)my * W + (int)mx] != 0;
	}

	private int shown(float mx, float my) {
		// Mask coordinates are used directly as pixel coordinates of the bitmap the view shows.
		return ((BitmapDrawable)_draw.getDrawable()).getBitmap().getPixel((int)mx, (int)my);
	}

	private static float scale(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		// The x scale entry alone is taken as the zoom, which holds for matrices without rotation.
		return v[Matrix.MSCALE_X];
	}

	@Test
	public void thumbnailPerShotAndTouchingOneShowsItsShot() {
		// Three shots fill three of the thumbnail slots.
		open(false, Color.RED, GREEN, Color.BLUE);
		int[] thumbs = { R.id.Mask_thumb_0, R.id.Mask_thumb_1, R.id.Mask_thumb_2 };
		int[] colors = { Color.RED, GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			Bitmap thumb = ((BitmapDrawable)((ImageView)_activity.findViewById(thumbs[i])).getDrawable()).getBitmap();
			// Each thumbnail's centre must be close to its own shot's colour.
			assertTrue(Shots.near(colors[i], thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)));
		}
		// The fourth slot stays empty with three shots.
		assertNull(((ImageView)_activity.findViewById(R.id.Mask_thumb_3)).getDrawable());
		// shot 2 is shown first, as the indicator on the second thumbnail says
		assertTrue(Shots.near(GREEN, shown(W / 2, H / 2)));

		click(R.id.Mask_thumb_0);
		assertTrue(Shots.near(Color.RED, shown(W / 2, H / 2)));
		// Shot 0 shows the base guide and has nothing to undo or clear.
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.viewBaseGuide).getVisibility());
		assertFalse(_activity.findViewById(R.id.Mask_undo).isEnabled());
		assertFalse(_activity.findViewById(R.id.Mask_clear).isEnabled());
		// A stroke on shot 0 changes neither its mask nor its path list.
		stroke(W / 4, H / 2, W * 3 / 4, H / 2);
		assertArrayEquals(new byte[W * H], mask(0));
		assertEquals(0, _data.getMaskPath(0).size());

		click(R.id.Mask_thumb_2);
		assertTrue(Shots.near(Color.BLUE, shown(W / 2, H / 2)));
		// Switching to shot 2 hides the base guide again.
		assertEquals(View.INVISIBLE, _activity.findViewById(R.id.viewBaseGuide).getVisibility());
		assertTrue(_activity.findViewById(R.id.Mask_undo).isEnabled());
	}

	@Test
	public void strokeMarksTheBrushWidthWhileTheHoldBarHidesTheTopBar() {
		open(false, Color.RED, GREEN);
		View topBar = _activity.findViewById(R.id.mask_top_layout);
		// Next stays disabled until some shot is marked.
		assertFalse(_activity.findViewById(R.id.Mask_next_btn).isEnabled());

		send(_draw, MotionEvent.ACTION_DOWN, onView(W / 4, H / 2));
		// Holding the finger 2 s fills the hold bar to 100 and hides the top bar for as long as
		// the finger is down.
		idle(2000);
		assertEquals(100, _activity.<PVProgressBar>findViewById(R.id.draw_progressbar).getProgress());
		assertEquals(View.INVISIBLE, topBar.getVisibility());
		send(_draw, MotionEvent.ACTION_MOVE, onView(W * 3 / 4, H / 2));
		send(_draw, MotionEvent.ACTION_UP, onView(W * 3 / 4, H / 2));
		// Lifting the finger brings the top bar back.
		assertEquals(View.VISIBLE, topBar.getVisibility());

		// These points show that the brush reaches at least 9 mask pixels from the line but not
		// 12, both across it and past its start.
		assertTrue(marked(1, W / 2, H / 2));
		assertTrue(marked(1, W / 2, H / 2 + 9));
		assertFalse(marked(1, W / 2, H / 2 + 12));
		assertFalse(marked(1, W / 4 - 12, H / 2));
		// the marked part shows red over the green shot, the rest as it is
		assertTrue(Color.red(shown(W / 2, H / 2)) > 100);
		assertTrue(Shots.near(GREEN, shown(W / 2, H / 2 + 12)));
		// One path is stored for the stroke, starting at its first touch, W / 4, within one pixel.
		assertEquals(1, _data.getMaskPath(1).size());
		assertEquals(W / 4, _data.getMaskPath(1).get(0).get(0).x, 1);
		assertTrue(_activity.findViewById(R.id.Mask_next_btn).isEnabled());
	}

	@Test
	public void holdBarDrawsAgainAtANewSize() {
		open(false, Color.RED, GREEN);
		PVProgressBar bar = _activity.findViewById(R.id.draw_progressbar);
		int h = bar.getHeight();
		for (int w : new int[] { bar.getWidth(), bar.getWidth() * 2 }) {
			// The bar is measured at its laid-out width and then at twice it; each time a pixel 4
			// px from the right edge must be drawn, so the drawing follows the new width.
			bar.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bar.draw(new Canvas(shot));
			assertNotEquals(0, Color.alpha(shot.getPixel(w - 4, h / 2)));
		}
	}

	@Test
	public void cancelledStrokeIsDroppedAndUndoKeepsTheOneBefore() {
		open(false, Color.RED, GREEN);
		stroke(W / 4, H / 4, W * 3 / 4, H / 4);
		byte[] first = mask(1);
		// A second stroke is held until the bar fills, then cancelled instead of lifted.
		send(_draw, MotionEvent.ACTION_DOWN, onView(W / 4, H * 3 / 4));
		idle(2000);
		send(_draw, MotionEvent.ACTION_CANCEL, onView(W / 4, H * 3 / 4));
		idle(2000);
		// After the cancel the bar is back at 0 and the mask still holds only the first stroke.
		assertEquals(0, _activity.<PVProgressBar>findViewById(R.id.draw_progressbar).getProgress());
		assertArrayEquals(first, mask(1));
		// One undo empties the mask, so the cancelled stroke left no entry to undo.
		click(R.id.Mask_undo);
		assertArrayEquals(new byte[W * H], mask(1));
		assertEquals(0, _data.getMaskPath(1).size());
	}

	@Test
	public void loopDrawnWithTheBrushButtonIsClosedAndFilled() {
		open(false, Color.RED, GREEN);
		// The brush button makes a drawn outline be closed and filled.
		click(R.id.Mask_brush);
		// Only the top, right and bottom sides are drawn; (W / 4, H / 2) lies on the missing left
		// side, so its mark comes from closing the loop.
		stroke(W / 4, H / 4, W * 3 / 4, H / 4, W * 3 / 4, H * 3 / 4, W / 4, H * 3 / 4);
		assertTrue(marked(1, W / 2, H / 2));
		assertTrue(marked(1, W / 4, H / 2));
		// Points above and left of the square stay unmarked, so only the inside is filled.
		assertFalse(marked(1, W / 2, H / 8));
		assertFalse(marked(1, W / 8, H / 2));
	}

	@Test
	public void undoTakesBackTheLastStrokeAndClearAllOfTheShownShot() {
		open(false, Color.RED, GREEN, Color.BLUE);
		stroke(W / 4, H / 4, W * 3 / 4, H / 4);
		byte[] first = mask(1);
		stroke(W / 4, H * 3 / 4, W * 3 / 4, H * 3 / 4);
		// Undo restores the mask as it was after the first stroke, keeps one path and shows the
		// lower line's area green again.
		click(R.id.Mask_undo);
		assertArrayEquals(first, mask(1));
		assertEquals(1, _data.getMaskPath(1).size());
		assertTrue(Shots.near(GREEN, shown(W / 2, H * 3 / 4)));

		// A stroke on shot 2 is made before returning to shot 1, to check that Clear touches only
		// the shown shot.
		click(R.id.Mask_thumb_2);
		stroke(W / 4, H / 2, W * 3 / 4, H / 2);
		click(R.id.Mask_thumb_1);
		click(R.id.Mask_clear);
		assertArrayEquals(new byte[W * H], mask(1));
		assertEquals(0, _data.getMaskPath(1).size());
		assertTrue(Shots.near(GREEN, shown(W / 2, H / 4)));
		// Shot 2 keeps its mark and its path after shot 1 was cleared.
		assertTrue(marked(2, W / 2, H / 2));
		assertEquals(1, _data.getMaskPath(2).size());
	}

	@Test
	public void pinchZoomsUpToTheMaxAndTouchesFollowTheZoom() {
		open(false, Color.RED, GREEN);
		float fit = scale(_draw.getImageMatrix());
		// A tenfold pinch is capped at three times the fitted scale.
		pinch(_draw, 40, 400);
		assertEquals(fit * 3, scale(_draw.getImageMatrix()), 0.01f);
		// the stroke begun by the first finger is dropped
		assertArrayEquals(new byte[W * H], mask(1));
		// Nothing stays marked and no path is stored from the touch that began the pinch.
		assertEquals(0, _data.getMaskPath(1).size());

		// 45 view pixels right of the centre is 15 / fit mask pixels right of the shown centre
		float[] c = onView(W / 2, H / 2);
		send(_draw, MotionEvent.ACTION_DOWN, c[0] + 45, c[1]);
		send(_draw, MotionEvent.ACTION_UP, c[0] + 45, c[1]);
		// At zoom 3 * fit, 45 view pixels are 45 / (3 * fit) = 15 / fit mask pixels; with fit =
		// 0.5 the tap marks 30 mask pixels right of centre and not 90, the point an unzoomed
		// mapping would give.
		assertTrue(marked(1, W / 2 + 15 / fit, H / 2));
		assertFalse(marked(1, W / 2 + 45 / fit, H / 2));
	}

	@Test
	public void guideDrawsTheLineBehindTheHandAndATapClosesIt() {
		open(true, Color.RED, GREEN);
		ViewGroup container = _activity.findViewById(R.id.mask_view_layout);
		// The guide is the last child of the screen's layout when the guide is on.
		MaskView_Guide guide = (MaskView_Guide)container.getChildAt(container.getChildCount() - 1);
		ManView man = guide.findViewById(R.id.mask_view_guide_man);
		View hand = guide.findViewById(R.id.mask_view_guide_hand);
		int handTop = hand.getTop();
		// After 500 ms the man's animation has advanced past point 5 and the hand has moved from
		// where it started.
		idle(500);
		assertEquals(1, man._nSign);
		assertTrue(man._nArrayIdx > 5);
		assertNotEquals(handTop, hand.getTop());

		// The man view is drawn into a bitmap; line points are in unscaled units and are
		// multiplied by its scale factor to find their pixels.
		Bitmap shot = Bitmap.createBitmap(man.getWidth(), man.getHeight(), Bitmap.Config.ARGB_8888);
		man.draw(new Canvas(shot));
		float s = man._scaleFactor;
		float[] line = man._arrLinePoint;
		int last = man._oAnimationPointArray.size() - 1;
		// Line points are stored as x, y pairs, so point 2 is at indices 4 and 5; it is already
		// drawn in the opaque line colour.
		assertEquals(0xFFF9AC04, shot.getPixel((int)(line[4] * s), (int)(line[5] * s)));
		// The last animation point is still transparent, so the line is drawn only up to the
		// animation's progress.
		assertEquals(0, shot.getPixel((int)(line[last * 2] * s), (int)(line[last * 2 + 1] * s)));

		// A tap anywhere on the guide removes it from its parent.
		send(guide, MotionEvent.ACTION_DOWN, 10, 10);
		send(guide, MotionEvent.ACTION_UP, 10, 10);
		assertNull(guide.getParent());

		// closing the screen under a running guide stops it too
		open(true, Color.RED, GREEN);
		container = _activity.findViewById(R.id.mask_view_layout);
		guide = (MaskView_Guide)container.getChildAt(container.getChildCount() - 1);
		idle(500);
		// Removing the guide must leave no pending message 0 on its timer handler.
		container.removeView(guide);
		assertFalse(guide._TimerHandler.hasMessages(0));
	}

	@Test
	public void nextComposesTheMarkedPartsOntoTheBaseShot() throws InterruptedException {
		open(false, Color.RED, Color.BLUE);
		// The stroke is made on shot 1, the blue one, which is the shot shown on opening.
		stroke(W / 4, H / 2, W * 3 / 4, H / 2);
		click(R.id.Mask_next_btn);
		long deadline = System.currentTimeMillis() + 10000;
		// Both real time and looper time are advanced, up to 10 s, until the next activity is
		// started.
		while (shadowOf(_activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			idle(100);
		}
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
		// The mask screen finishes as it hands over to the result screen.
		assertTrue(_activity.isFinishing());

		// The result screen is built from the very intent that was started.
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		Bitmap composite = result.getResultBitmapImage();
		int iw = composite.getWidth(), ih = composite.getHeight();
		// The composite keeps red base shot 0 except along the stroke's middle line, where blue
		// from shot 1 is copied; points above and to the left stay red.
		assertTrue(Shots.near(Color.BLUE, composite.getPixel(iw / 2, ih / 2)));
		assertTrue(Shots.near(Color.RED, composite.getPixel(iw / 2, ih / 4)));
		assertTrue(Shots.near(Color.RED, composite.getPixel(iw / 8, ih / 2)));
	}

	@Test
	public void retakeGoesToTheMainScreenAndBackToTheCameraOnYes() {
		open(false, Color.RED, GREEN);
		click(R.id.Mask_retake_btn);
		// No closes the popup, so its Yes button no longer exists.
		click(R.id.popup_no_btn);
		assertNull(_activity.findViewById(R.id.popup_yes_btn));
		click(R.id.Mask_retake_btn);
		click(R.id.popup_yes_btn);
		assertEquals(MainActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		// Yes on retake goes to the main screen with no shots left saved.
		assertEquals(0, _data.savedCount());

		open(false, Color.RED, GREEN);
		// The device back key asks the same question, but Yes leads back to the camera instead.
		_activity.onBackPressed();
		click(R.id.popup_no_btn);
		assertNull(_activity.findViewById(R.id.popup_yes_btn));
		_activity.onBackPressed();
		click(R.id.popup_yes_btn);
		assertEquals(CameraView.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, _data.savedCount());
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void resultPicturePansAndZooms() {
		DataManager data = Shots.take(Color.RED, Color.BLUE);
		data.makeBitmapResized();
		// The result is composed directly, without going through the mask screen.
		data.doProcess();
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		TouchImageView picture = result.findViewById(R.id.result_originalImage);
		float fit = scale(picture.getImageMatrix());
		pinch(picture, 100, 200);
		// The picture's own matrix holds the zoom relative to the fit: a pinch from 100 to 200
		// gives 2 there and fit * 2 in the image matrix.
		assertEquals(2, scale(picture.matrix), 0.01f);
		assertEquals(fit * 2, scale(picture.getImageMatrix()), 0.01f);

		float[] before = new float[9], after = new float[9];
		picture.matrix.getValues(before);
		send(picture, MotionEvent.ACTION_DOWN, 100, 100);
		send(picture, MotionEvent.ACTION_MOVE, 130, 80);
		send(picture, MotionEvent.ACTION_UP, 130, 80);
		picture.matrix.getValues(after);
		// A one-finger drag of (+30, -20) view pixels moves the translation by exactly that
		// amount.
		assertEquals(30, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01f);
		assertEquals(-20, after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.01f);
	}
}
