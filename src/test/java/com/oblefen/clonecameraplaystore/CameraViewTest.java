/*
 * Drives the CameraView activity under Robolectric with a camera shadow. The shadow answers
 * takePicture by posting a chosen byte array to the app's JPEG callback, and it can refuse open()
 * as if another app held the camera. start builds the activity and plays the surface callbacks
 * that a shown SurfaceView would fire. click performs a click and then idles the main looper, so
 * the posted picture callback, and whatever it posts in turn, runs before the asserts. The tests
 * read views, a few fields of the activity, the camera's parameters and DataManager's saved count
 * to check how shots, the timer, flash, focus, settings and the exit prompts behave.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblefen.clonecameraplaystore.popup.PopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraViewTest.ShadowJpegCamera.class)
public class CameraViewTest {
	// the device's part: once the picture is taken, the camera hands the app's jpeg callback a real JPEG
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera {
		/**
		 * static because open() is a static shadow method; the before-step resets both fields so
		 * one test's values do not carry into the next.
		 */
		static byte[] sJpeg;
		static boolean sBusy;	// held by another app
		@RealObject private Camera _camera;

		@Implementation
		protected static Camera open() {
			if (sBusy) {
				// a busy camera is modelled as open() throwing a RuntimeException, so the activity
				// is left with no camera.
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// the shutter callback is called at once and with no null check, so the app must pass
			// one.
			shutter.onShutter();
			// posted, not called directly, so the picture arrives after takePicture returns, as on
			// a device; click's idle delivers it.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(sJpeg, _camera));
		}
	}

	private CameraView _camera;

	@Before
	public void shootRed() {
		// a 640×480 landscape JPEG whose left is red and right is blue; the mirroring test relies
		// on that layout.
		ShadowJpegCamera.sJpeg = Shots.jpeg(640, 480, Color.RED, Color.BLUE);
		ShadowJpegCamera.sBusy = false;
		Shots.take();
	}

	private void start() {
		_camera = Robolectric.buildActivity(CameraView.class).setup().get();
		SurfaceView surface = (SurfaceView) _camera.findViewById(R.id.viewCameraSurfaceView1);
		// Robolectric's SurfaceView has no real surface; its fake holder keeps the callbacks the
		// activity registered, and the test fires them by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// the changed event carries the view's own laid-out size.
		holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
	}

	private View view(int id) {
		return _camera.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String counter() {
		return ((TextView) view(R.id.takenPhotoCount)).getText().toString();
	}

	private Camera camera() {
		// reads the activity's private camera field by reflection; it stays null when open()
		// failed.
		return ReflectionHelpers.getField(_camera, "mCamera");
	}

	@Test
	public void normalShotsAreKeptAndCounted() {
		start();
		ImageView overlay = (ImageView) view(R.id.viewOverlayView);
		// four shots: after each one the saved count and the counter text match it, and Next is
		// enabled from the second shot on.
		for (int shot = 1; shot <= 4; shot++) {
			assertTrue(view(R.id.btnCameraShootNormal).isEnabled());
			click(R.id.btnCameraShootNormal);
			assertEquals(shot, DataManager.sharedManager().savedCount());
			assertEquals("" + shot, counter());
			assertEquals(shot >= 2, view(R.id.btnCameraNext).isEnabled());
		}
		// after the fourth shot the shoot button is disabled.
		assertFalse(view(R.id.btnCameraShootNormal).isEnabled());
		Bitmap base = ((android.graphics.drawable.BitmapDrawable) overlay.getDrawable()).getBitmap();
		// the overlay shows the first shot at alpha 127 of 255, about half see-through.
		assertEquals(127, overlay.getImageAlpha());
		// a pixel in the top middle is red: the JPEG's left side ends up at the top of a
		// back-camera shot.
		assertTrue(Shots.near(Color.RED, base.getPixel(base.getWidth() / 2, 2)));
	}

	@Test
	public void dataThatIsNotJpegKeepsNothing() {
		// three bytes that can't be decoded as an image: nothing is saved, the counter stays at 0
		// and the overlay stays empty.
		ShadowJpegCamera.sJpeg = new byte[] { 1, 2, 3 };
		start();
		click(R.id.btnCameraShootNormal);
		assertEquals(0, DataManager.sharedManager().savedCount());
		assertEquals("0", counter());
		assertNull(((ImageView) view(R.id.viewOverlayView)).getDrawable());
	}

	@Test
	public void timerCountsDownShootsAndStops() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		start();
		click(R.id.btnCameraOption);
		// the option button puts the activity in take mode 5, the mode this timer test runs in.
		assertEquals(5, _camera._nCurTakeMode);
		click(R.id.btnTimer10);
		// choosing the ten-second timer deselects the five-second one.
		assertTrue(_camera._pBtnTimer10.isSelected());
		assertFalse(_camera._pBtnTimer5.isSelected());
		click(R.id.btnCameraShootNormal);
		Looper looper = Looper.getMainLooper();
		assertEquals(View.VISIBLE, view(R.id.viewTimerCount).getVisibility());
		// pressing shoot starts the countdown at 10, and no shot is taken yet.
		assertEquals("10", _camera._ptxtTimerRemain.getText().toString());
		// the tick sound is loaded once, then played again from the pool
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SndManager.sharedManager(), "_pool"));
		// Robolectric's pool reports a sound as loaded only when told to; clearPlayed then forgets
		// earlier plays, so only the next three seconds are counted.
		pool.notifyResourceLoaded(R.raw.timer3, true);
		pool.clearPlayed();
		// three seconds of looper time: 10 becomes 7, with one tick played per second, which makes
		// three plays.
		shadowOf(looper).idleFor(Duration.ofSeconds(3));
		assertEquals("7", _camera._ptxtTimerRemain.getText().toString());
		assertEquals(3, pool.getResourcePlaybacks(R.raw.timer3).size());
		assertEquals(0, DataManager.sharedManager().savedCount());
		// seven more seconds bring the countdown to 0: one shot is saved and the countdown view
		// hides.
		shadowOf(looper).idleFor(Duration.ofSeconds(7));
		assertEquals(1, DataManager.sharedManager().savedCount());
		assertEquals(View.INVISIBLE, view(R.id.viewTimerCount).getVisibility());

		// the next countdown starts by itself; the stop button cancels it
		shadowOf(looper).idleFor(Duration.ofSeconds(2));
		// two seconds after the shot, the next countdown has begun and shows its stop button.
		assertEquals(View.VISIBLE, _camera._pBtnTimerStop.getVisibility());
		click(R.id.cameraview_TimerStop);
		assertEquals(View.INVISIBLE, view(R.id.viewTimerCount).getVisibility());
		// thirty more seconds with still only one shot prove the stop cancelled the countdown.
		shadowOf(looper).idleFor(Duration.ofSeconds(30));
		assertEquals(1, DataManager.sharedManager().savedCount());
	}

	@Test
	public void cameraHeldByAnotherAppLeavesTheScreenUsable() {
		// the device is given a flash, so the flash button is reachable even though the camera
		// fails to open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowJpegCamera.sBusy = true;
		start();
		// open() threw, so the activity holds no camera.
		assertNull(camera());
		// shooting, flash and two taps (the first one only closes the guide) must all pass without
		// a camera and without throwing.
		click(R.id.btnCameraShootNormal);
		click(R.id.btnFlashOn);
		view(R.id.viewCameraSurfaceView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0));
		view(R.id.viewCameraSurfaceView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0));
		assertEquals(0, DataManager.sharedManager().savedCount());
		SurfaceView surface = (SurfaceView) view(R.id.viewCameraSurfaceView1);
		// destroying the surface with no camera open must not throw either.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(shadowOf(surface).getFakeSurfaceHolder());
		}
	}

	@Test
	public void flashSwitchesOnAndOff() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		start();
		assertEquals(View.VISIBLE, view(R.id.btnFlashOn).getVisibility());
		// flash starts off and each click of the button toggles it.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		click(R.id.btnFlashOn);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
		click(R.id.btnFlashOn);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
	}

	@Test
	public void frontCameraShotsAreMirrored() {
		start();
		// with no camera infos registered, the front button stays hidden.
		assertEquals(View.INVISIBLE, view(R.id.btnCameraFront).getVisibility());

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// a second start sees the two registered cameras and shows the front button.
		start();
		assertEquals(View.VISIBLE, view(R.id.btnCameraFront).getVisibility());
		click(R.id.btnCameraFront);
		// switching opens camera id 1, the front-facing one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(R.id.btnCameraShootNormal);
		PVCCCore core = DataManager.sharedManager().cccore;
		// a bitmap of the core's image size, filled by loadOverlay, holds the stored shot.
		Bitmap shot = Bitmap.createBitmap(core.getImageWidth(), core.getImageHeight(), Bitmap.Config.ARGB_8888);
		core.loadOverlay(shot);
		// a back shot has the JPEG's left (red) at its top; turned the other way and mirrored, the front one at its bottom
		assertTrue(Shots.near(Color.BLUE, shot.getPixel(shot.getWidth() / 2, 2)));
		assertTrue(Shots.near(Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 3)));
	}

	@Test
	public void tapShowsFocusMarkOnceGuideIsClosed() {
		start();
		View surface = view(R.id.viewCameraSurfaceView1);
		View mark = view(R.id.viewFocusMark);
		// a tap is modelled by an ACTION_UP alone at view point (100, 150).
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0);
		assertEquals(View.VISIBLE, view(R.id.camera_view_guide_take).getVisibility());
		// with the guide showing, the first tap only closes it; the focus mark stays hidden.
		surface.dispatchTouchEvent(tap);
		assertEquals(View.INVISIBLE, view(R.id.camera_view_guide_take).getVisibility());
		assertEquals(View.INVISIBLE, mark.getVisibility());
		surface.dispatchTouchEvent(tap);
		assertEquals(View.VISIBLE, mark.getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mark.getLayoutParams();
		// the mark is centred on the tap: each margin is the tap coordinate minus half the mark's
		// size.
		assertEquals(100 - lp.width / 2, lp.leftMargin);
		assertEquals(150 - lp.height / 2, lp.topMargin);
		ShadowCamera shadow = org.robolectric.shadow.api.Shadow.extract(camera());
		// the tap also asks the camera to autofocus.
		assertTrue(shadow.hasRequestedAutoFocus());
	}

	@Test
	public void gridAndGuideFollowSettings() {
		// the settings are read when the activity starts, so each start below sees the values set
		// just before it.
		DataManager data = DataManager.sharedManager();
		data.setGridOn(true);
		data.setGuideOn(false);
		start();
		assertEquals(View.VISIBLE, view(R.id.viewGrid).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.camera_view_guide_take).getVisibility());
		data.setGridOn(false);
		data.setGuideOn(true);
		start();
		assertEquals(View.INVISIBLE, view(R.id.viewGrid).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.camera_view_guide_take).getVisibility());
	}

	private PopupDialog popup() {
		RelativeLayout root = (RelativeLayout) view(R.id.cameraView);
		// a popup is added as the root's last child, so when nothing is open the last child is
		// some other view and the result is null.
		View last = root.getChildAt(root.getChildCount() - 1);
		return last instanceof PopupDialog ? (PopupDialog) last : null;
	}

	@Test
	public void retakeAndBackAskBeforeClearing() {
		start();
		// nothing taken: back returns at once
		_camera.onBackPressed();
		// with no shots, back goes straight to MainActivity with no prompt.
		assertEquals(MainActivity.class.getName(), shadowOf(_camera).getNextStartedActivity().getComponent().getClassName());

		start();
		click(R.id.btnCameraShootNormal);
		click(R.id.btnCameraRetake);
		assertNotNull(popup());
		// "no" closes the prompt and keeps the shot.
		popup().findViewById(R.id.popup_no_btn).performClick();
		assertNull(popup());
		assertEquals(1, DataManager.sharedManager().savedCount());

		_camera.onBackPressed();
		// "yes" clears every shot, goes back to MainActivity and finishes this activity.
		popup().findViewById(R.id.popup_yes_btn).performClick();
		assertEquals(0, DataManager.sharedManager().savedCount());
		Intent next = shadowOf(_camera).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(_camera.isFinishing());
	}
}
