/*
 * Robolectric tests of the result editing screen. Before each test one shot is composed through
 * DataManager and ResultActivity is set up; after each test, any activity that is not finishing is
 * taken through pause, stop and destroy. Tests click toolbar and navigation buttons, send touches
 * through the window's decor view and let the main looper run. Asynchronous work is awaited by
 * polling with waitFor, which advances both real time and looper time. Edit mode is judged by
 * whether an editing image view exists, by which navigation button is visible and by the current
 * sub toolbar.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblefen.clonecameraplaystore.popup.PopupDialog;
import com.oblefen.clonecameraplaystore.toolbar.CropView;
import com.oblefen.clonecameraplaystore.toolbar.FilterSelectView;
import com.oblefen.clonecameraplaystore.toolbar.SubToolbar_Adjust;
import com.oblefen.clonecameraplaystore.toolbar.SubToolbar_Crop;
import com.oblefen.clonecameraplaystore.toolbar.SubToolbar_Filter;
import com.oblefen.clonecameraplaystore.toolbar.TextBox;
import com.oblefen.clonecameraplaystore.toolbar.Text_Input_View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	private ActivityController<ResultActivity> _controller;
	private ResultActivity _activity;

	// the composite of one shot whose upright picture is half red, half blue
	@Before
	public void start() {
		// Shots.take with no colours starts an empty shot list, to which one landscape JPEG is
		// added.
		DataManager data = Shots.take();
		data.saveDataInMemory(Shots.jpeg(640, 480, Color.RED, Color.BLUE));
		data.makeBitmapResized();
		data.doProcess();
		_controller = Robolectric.buildActivity(ResultActivity.class).setup();
		_activity = _controller.get();
		idle();
	}

	@After
	public void stop() {
		// A test that already finished the activity, through a back or yes flow, is not taken down
		// again here.
		if (!_activity.isFinishing()) _controller.pause().stop().destroy();
	}

	private static void idle() {
		// Each idle moves the main looper 50 ms, firing anything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private void click(int id) {
		_activity.findViewById(id).performClick();
		idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 20 s of real time, sleeping 10 ms and idling the looper 50 ms between
		// checks.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static int at(Bitmap bmp, float fx, float fy) {
		// Fractions are of the last pixel index, so 0 and 1 stay in bounds; on a 601 px wide
		// bitmap, .5 reads x = 300.
		return bmp.getPixel((int) (fx * (bmp.getWidth() - 1)), (int) (fy * (bmp.getHeight() - 1)));
	}

	private Bitmap result() {
		return _activity.getResultBitmapImage();
	}

	private void touch(int action, float... xy) {
		MotionEvent ev = Fingers.event(SystemClock.uptimeMillis(), action, xy);
		// Dispatching to the decor view lets the touch reach whichever view lies under its
		// coordinates.
		_activity.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T child(Class<T> type) {
		// Returns the first child of the container of the given type, or null if none.
		for (int i = 0; i < _activity._container.getChildCount(); i++) {
			if (type.isInstance(_activity._container.getChildAt(i))) return (T) _activity._container.getChildAt(i);
		}
		return null;
	}

	private void assertEditMode(boolean on) {
		assertEquals(on, _activity._ImageViewEditing != null);
		// In edit mode Done shows and Back hides; outside it they are reversed and no sub toolbar
		// remains.
		assertEquals(on ? View.VISIBLE : View.INVISIBLE, _activity.findViewById(R.id.navi_done).getVisibility());
		assertEquals(on ? View.INVISIBLE : View.VISIBLE, _activity.findViewById(R.id.navi_back).getVisibility());
		if (!on) assertNull(_activity._Toolbar.getCurSubToolbar());
	}

	// the sub toolbar lies in the container just above the toolbar
	private void assertSubToolbar(Class<?> type) {
		View sub = _activity._Toolbar.getCurSubToolbar();
		assertTrue(type.isInstance(sub));
		assertEquals(_activity._container, sub.getParent());
		// The sub toolbar's bottom must not pass below the toolbar's top.
		assertTrue(sub.getBottom() <= _activity._Toolbar.getTop());
		assertEditMode(true);
	}

	@Test
	public void compositeFitsBetweenNavigationBarAndToolbar() {
		View image = _activity.findViewById(R.id.result_originalImage);
		Bitmap bmp = result();
		assertTrue(_activity._Toolbar.isShown());
		assertTrue(image.getTop() >= _activity.findViewById(R.id.view_navigationbar).getBottom());
		assertTrue(image.getBottom() <= _activity._Toolbar.getTop());
		// The image view's aspect matches the bitmap's within 0.01, so the picture is shown
		// unstretched.
		assertEquals((float) bmp.getWidth() / bmp.getHeight(), (float) image.getWidth() / image.getHeight(), 0.01f);
		assertTrue(Shots.near(Color.RED, at(bmp, .5f, .1f)));
		assertTrue(Shots.near(Color.BLUE, at(bmp, .5f, .9f)));
	}

	@Test
	public void filterShowsNineThumbnailsAndAppliesTheChosenOne() throws Exception {
		click(R.id.toolbar_filter);
		assertSubToolbar(SubToolbar_Filter.class);
		// Thumbnails are built asynchronously, so the test waits for the select view to appear.
		waitFor(() -> child(FilterSelectView.class) != null);
		FilterSelectView select = child(FilterSelectView.class);
		// The editing view stays hidden while the filter choices are on screen.
		assertEquals(View.INVISIBLE, _activity._ImageViewEditing.getVisibility());
		for (int id : new int[] { R.id.filter_selected_view0, R.id.filter_selected_view1, R.id.filter_selected_view2,
				R.id.filter_selected_view3, R.id.filter_selected_view4, R.id.filter_selected_view5,
				R.id.filter_selected_view6, R.id.filter_selected_view7, R.id.filter_selected_view8 }) {
			ImageView thumb = select.findViewById(id).findViewById(R.id.filter_select_view_item_image);
			assertNotNull(thumb.getDrawable());
		}
		// The eighth thumbnail, index 7, is chosen.
		select.findViewById(R.id.filter_selected_view7).findViewById(R.id.filter_select_view_item_image).performClick();
		View name = _activity.findViewById(R.id.sub_filter_name);
		waitFor(() -> name.getVisibility() == View.VISIBLE);
		assertEquals("Black&White", ((TextView) name).getText().toString());
		assertEquals(View.VISIBLE, _activity._ImageViewEditing.getVisibility());
		int c = at(bitmap(_activity._ImageViewEditing), .5f, .1f);
		// A grey result has its red, green and blue within 8 of each other.
		assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.red(c) - Color.blue(c)) < 8);
	}

	private ImageView thumb(int id) {
		return child(FilterSelectView.class).findViewById(id).findViewById(R.id.filter_select_view_item_image);
	}

	@Test
	public void filterThumbnailsShowTheCroppedPart() throws Exception {
		click(R.id.toolbar_adjust);
		Bitmap bmp = bitmap(_activity._ImageViewEditing);
		// The crop rectangle is set to the lower, blue half.
		_activity._ImageViewEditing.setCropRect(new Rect(0, bmp.getHeight() / 2, bmp.getWidth(), bmp.getHeight()));
		click(R.id.toolbar_filter);
		waitFor(() -> child(FilterSelectView.class) != null);
		// Black&White of the blue lower half, not of the red upper half
		assertTrue(Color.red(at(bitmap(thumb(R.id.filter_selected_view7)), .5f, .5f)) < 50);
	}

	@Test
	public void filterGroupTappedWhileThumbnailsLoadLeavesOneSelection() throws Exception {
		click(R.id.toolbar_filter);
		// The group is tapped again before the first set of thumbnails has finished loading.
		click(R.id.sub_filter_retro);
		// Waiting until the indicator is gone means loading has ended.
		waitFor(() -> child(FilterSelectView.class) != null && PVIndicator.sInstance.getParent() == null);
		int shown = 0;
		for (int i = 0; i < _activity._container.getChildCount(); i++) {
			if (_activity._container.getChildAt(i) instanceof FilterSelectView) shown++;
		}
		// Only one select view may be in the container.
		assertEquals(1, shown);
		click(R.id.sub_filter_retro);
		// A further tap on the group ends with the first thumbnail tagged as the Lomo filter.
		waitFor(() -> child(FilterSelectView.class) != null && "Lomo".equals(thumb(R.id.filter_selected_view0).getTag()));
	}

	@Test
	public void adjustTurnsAndFlipsThePicture() {
		click(R.id.toolbar_adjust);
		assertSubToolbar(SubToolbar_Adjust.class);
		int w = result().getWidth(), h = result().getHeight();
		// red top, blue bottom: left turns it to red left, Flip H to blue left, right to blue top, Flip V to red top
		click(R.id.sub_adjust_left);
		Bitmap bmp = bitmap(_activity._ImageViewEditing);
		// A left turn swaps width and height.
		assertEquals(h, bmp.getWidth());
		assertEquals(w, bmp.getHeight());
		assertTrue(Shots.near(Color.RED, at(bmp, .1f, .5f)));
		click(R.id.sub_adjust_fh);
		assertTrue(Shots.near(Color.BLUE, at(bitmap(_activity._ImageViewEditing), .1f, .5f)));
		click(R.id.sub_adjust_right);
		bmp = bitmap(_activity._ImageViewEditing);
		assertEquals(w, bmp.getWidth());
		assertTrue(Shots.near(Color.BLUE, at(bmp, .5f, .1f)));
		click(R.id.sub_adjust_fv);
		assertTrue(Shots.near(Color.RED, at(bitmap(_activity._ImageViewEditing), .5f, .1f)));
	}

	@Test
	public void cropFramesThePictureAndDoneCropsIt() {
		click(R.id.toolbar_crop);
		assertSubToolbar(SubToolbar_Crop.class);
		CropView crop = child(CropView.class);
		View editing = _activity._ImageViewEditing;
		Rect frame = new Rect(crop.getCropRect());
		// The crop rectangle is in the crop view's own coordinates; offsetting it gives container
		// coordinates to compare with the editing view's bounds.
		frame.offset(crop.getLeft(), crop.getTop());
		assertEquals(new Rect(editing.getLeft(), editing.getTop(), editing.getRight(), editing.getBottom()), frame);
		int[][] ratios = { { R.id.sub_crop_16_9, 16, 9 }, { R.id.sub_crop_4_6, 4, 6 }, { R.id.sub_crop_1_1, 1, 1 } };
		for (int[] ratio : ratios) {
			click(ratio[0]);
			Rect r = crop.getCropRect();
			// Each ratio button shapes the frame to its ratio within 0.05.
			assertEquals((float) ratio[1] / ratio[2], (float) r.width() / r.height(), 0.05f);
		}
		click(R.id.navi_done);
		Bitmap bmp = result();
		// Done leaves a square crop, last chosen with 1:1, narrower than the picture and with red
		// at its centre.
		assertEquals(1f, (float) bmp.getWidth() / bmp.getHeight(), 0.02f);
		assertTrue(bmp.getWidth() < 600);
		assertTrue(Shots.near(Color.RED, at(bmp, .5f, .5f)));
		// The crop view is removed and edit mode ends.
		assertNull(child(CropView.class));
		assertEditMode(false);
	}

	@Test
	public void textBoxMovesTurnsAndIsDrawnIntoThePictureOnDone() {
		click(R.id.toolbar_text);
		View done = _activity.findViewById(R.id.navi_done);
		EditText input = _activity.findViewById(R.id.input_edit_text);
		assertNotNull(child(Text_Input_View.class));
		// Done is enabled only while the input has some character that is not whitespace.
		assertFalse(done.isEnabled());
		input.setText("Hi");
		assertTrue(done.isEnabled());
		input.setText("");
		assertFalse(done.isEnabled());
		input.setText(" \n ");
		assertFalse(done.isEnabled());
		input.setText("Hi");
		click(R.id.navi_done);
		TextBox box = _activity._textBox;
		// Done on the text input replaces it with a text box in the container and stays in edit
		// mode.
		assertEquals(_activity._container, box.getParent());
		assertNull(child(Text_Input_View.class));
		assertEditMode(true);

		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 130, 220);
		// A one-finger drag of (30, 20) moves the box by the same amount.
		assertEquals(new Point(30, 20), box._oImagePosition);
		float scale = box._fBaseScale;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The second finger goes from (180, 220) to (200, 260); its distance from the first grows
		// from 50 to about 80.6, and the angle between them turns from 0 to atan2(40, 70), about
		// 29.7 degrees.
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 130, 220, 180, 220);
		touch(MotionEvent.ACTION_MOVE, 130, 220, 200, 260);
		touch(MotionEvent.ACTION_POINTER_UP | second, 130, 220, 200, 260);
		touch(MotionEvent.ACTION_UP, 130, 220);
		assertTrue(box._fBaseScale > scale);
		assertEquals(Math.toDegrees(Math.atan2(40, 70)), box._fCurAngle, 0.5);
		// a pinch keeps the turn the box has
		MotionEvent pinch = Fingers.event(SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 130, 220, 200, 260);
		// A pinch event is fed directly to the box's handlers to check that the matrix keeps the
		// angle.
		box.onPintchStart(pinch);
		box.onPintchDetected(pinch);
		float[] m = new float[9];
		box._TextMatrix.getValues(m);
		// The matrix's rotation, atan2 of its y skew and x scale, must equal the box's current
		// angle.
		assertEquals(box._fCurAngle, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.5);

		// the text lands where the box shows it, mapped from the view's size to the picture's
		View editing = _activity._ImageViewEditing;
		RectF where = new RectF(0, 0, bitmap(box).getWidth(), bitmap(box).getHeight());
		box._TextMatrix.mapRect(where);
		// Factor from view pixels to picture pixels, used to map the picture's pixels back onto
		// the box.
		float toBmp = (float) result().getWidth() / editing.getWidth();
		click(R.id.navi_done);
		assertNull(_activity._textBox);
		assertNull(box.getParent());
		assertEditMode(false);
		Bitmap bmp = result();
		int inside = 0;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				// The picture is red and blue, so any pixel with green above 200 is taken as text;
				// each such pixel must lie inside the box's mapped rectangle.
				if (Color.green(bmp.getPixel(x, y)) > 200) {
					assertTrue(where.contains(x / toBmp, y / toBmp));
					inside++;
				}
			}
		}
		// More than 100 such pixels show the text was drawn at all.
		assertTrue(inside > 100);
	}

	@Test
	public void textBoxTimerStopsWhenTheScreenGoes() {
		click(R.id.toolbar_text);
		((EditText) _activity.findViewById(R.id.input_edit_text)).setText("Hi");
		click(R.id.navi_done);
		Timer timer = ReflectionHelpers.getField(_activity._textBox, "_timer");
		_activity.finish();
		_controller.pause().stop().destroy();
		// java.util.Timer throws IllegalStateException when asked to schedule after it was
		// cancelled, so this shows the box's timer was stopped.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void doneKeepsTheEditAndLeavesEditMode() {
		click(R.id.toolbar_adjust);
		click(R.id.sub_adjust_left);
		click(R.id.navi_done);
		assertEditMode(false);
		assertNull(child(SubToolbar_Adjust.class));
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.result_originalImage).getVisibility());
		Bitmap bmp = result();
		// The kept left turn makes the picture landscape with red on the left.
		assertTrue(bmp.getWidth() > bmp.getHeight());
		assertTrue(Shots.near(Color.RED, at(bmp, .1f, .5f)));
	}

	@Test
	public void cancelRestoresThePictureFromBeforeTheEdit() {
		click(R.id.toolbar_adjust);
		click(R.id.sub_adjust_left);
		click(R.id.sub_adjust_fh);
		// Cancel after a turn and a flip brings back the portrait, red above blue.
		click(R.id.navi_cancel);
		assertEditMode(false);
		assertNull(child(SubToolbar_Adjust.class));
		Bitmap bmp = result();
		assertTrue(bmp.getWidth() < bmp.getHeight());
		assertTrue(Shots.near(Color.RED, at(bmp, .5f, .1f)));
		assertTrue(Shots.near(Color.BLUE, at(bmp, .5f, .9f)));
	}

	@Test
	public void backOnTheNavigationBarAsksThenReturnsToTheMainScreen() {
		click(R.id.navi_back);
		assertNotNull(child(PopupDialog.class));
		// Yes on the popup goes to the main screen and finishes this one.
		click(R.id.popup_yes_btn);
		assertEquals(MainActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void deviceBackAsksThenRestartsTheMaskScreen() {
		// A full down and up of the device back key is sent, then the looper is idled.
		_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertNotNull(child(PopupDialog.class));
		// Yes after the device back key restarts the mask screen instead of the main screen.
		click(R.id.popup_yes_btn);
		assertEquals(MaskView.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_activity.isFinishing());
	}
}
