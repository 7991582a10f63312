/*
 * Checks MainActivity's buttons, panels and back handling, with a fresh activity built before each
 * test. click performs a click and returns the next intent the activity started, or null if it
 * started none. Link buttons are checked by their VIEW or SENDTO intents, and screen changes by
 * the target component. The menu and setting panels are views added to the activity's container
 * and removed from it again, and the settings test follows switch changes through DataManager into
 * shared preferences and back. DataManager is a shared singleton, so a test sets the values it
 * later reads.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity _main;

	@Before
	public void start() {
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent click(int id) {
		_main.findViewById(id).performClick();
		// the shadow hands out each started intent once, so every click reads only the intent that
		// click caused.
		return shadowOf(_main).getNextStartedActivity();
	}

	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	@Test
	public void startsWithBannerFromAdManager() {
		LinearLayout banner = (LinearLayout) _main.findViewById(R.id.main_banner_container);
		// the activity's field is this same container, and it holds exactly one child, an AdView.
		assertSame(banner, _main.bannercontainer);
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void instagramAndTwitterOpenTheirPages() {
		assertView("http://web.stagram.com/tag/clonecamera", click(R.id.btnMainGallery));
		assertView("http://mobile.twitter.com/example_studio", click(R.id.btnMainTw));
	}

	@Test
	public void tutorialButtonOpensTutorialMenu() {
		assertEquals(TutorialMenu.class.getName(), click(R.id.btnMainFb).getComponent().getClassName());
		assertTrue(_main.isFinishing());
	}

	@Test
	public void cameraButtonOpensCameraView() {
		// the camera button starts nothing at once; the start comes after 200 ms of looper time,
		// and main then finishes.
		assertNull(click(R.id.btnMainCamera));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(CameraView.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_main.isFinishing());
	}

	@Test
	public void menuOpensLinksAndCloses() {
		click(R.id.btnMainMenu);
		// an open menu is attached to the activity's container.
		assertSame(_main._container, _main._mainMenu.getParent());
		assertView(PVConstants.CLONE_CAMERA_HOME_URL, click(R.id.main_menu_home));
		assertView(PVConstants.CLONE_CAMERA_FACEBOOK_URL, click(R.id.main_menu_facebook));
		assertView(PVConstants.CLONE_CAMERA_TWITTER_URL, click(R.id.main_menu_twitter));
		assertView(PVConstants.STAR_RATE_URL, click(R.id.main_menu_rate));
		Intent mail = click(R.id.main_menu_mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + PVConstants.EMAIL_ADDRESS, mail.getDataString());
		click(R.id.main_menu_close);
		// close detaches the menu view from its parent.
		assertNull(_main._mainMenu.getParent());
	}

	@Test
	public void settingSwitchesShowAndSaveValues() {
		DataManager data = DataManager.sharedManager();
		// known starting values, so the switches' checked state shows they read DataManager.
		data.setGridOn(true);
		data.setSoundOn(false);
		click(R.id.btnMainSetting);
		CompoundButton grid = (CompoundButton) _main.findViewById(R.id.main_setting_grid);
		CompoundButton sound = (CompoundButton) _main.findViewById(R.id.main_setting_sound);
		CompoundButton guide = (CompoundButton) _main.findViewById(R.id.main_setting_guide);
		CompoundButton resolution = (CompoundButton) _main.findViewById(R.id.main_setting_resolution);
		assertTrue(grid.isChecked());
		assertFalse(sound.isChecked());
		assertEquals(data.isGuideOn(), guide.isChecked());
		assertEquals(data.isOptmzResolution(), resolution.isChecked());

		// grid and sound are toggled by click, guide and resolution by setChecked; both ways must
		// reach DataManager.
		grid.performClick();
		sound.performClick();
		guide.setChecked(false);
		resolution.setChecked(false);
		assertFalse(data.isGridOn());
		assertTrue(data.isSoundOn());
		assertFalse(data.isGuideOn());
		assertFalse(data.isOptmzResolution());
		// saved: a new start reads the same values back
		data.initPreference(RuntimeEnvironment.getApplication());
		assertFalse(data.isGridOn());
		assertFalse(data.isGuideOn());
		// the raw preference file "setting" is read with a default of true, so false here shows
		// the value was actually written.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean(DataManager.PREF_IS_OPTMZ_ON, true));
		// a platform that refuses world-readable files opens them too (fresh, in another folder)
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// device-protected storage is a separate location.
		data.initPreference(RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext());
		assertTrue(data.isSoundOn());

		click(R.id.main_setting_close);
		// close detaches the setting panel.
		assertNull(_main._mainSetting.getParent());
	}

	@Test
	public void buttonWithTextAndPictureForItsNormalStateOnly() {
		// only normal-state text and drawable are given, no pressed-state values.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.text_normal, "Go")
				.addAttribute(R.attr.drawable_normal, "@drawable/c1_p1")
				.build();
		CCImageButton button = new CCImageButton(_main, attrs);
		assertEquals(1, button.getChildCount());
		button.setPressed(true);
		// pressing keeps a single child view; the button neither adds nor drops a view when it has
		// no pressed-state values.
		assertEquals(1, button.getChildCount());
	}

	@Test
	public void backClosesOpenPanelFirst() {
		click(R.id.btnMainMenu);
		click(R.id.btnMainSetting);
		// each back closes one panel, the menu first and then the setting panel; the activity
		// finishes only when none is open.
		_main.onBackPressed();
		assertNull(_main._mainMenu);
		assertFalse(_main.isFinishing());
		_main.onBackPressed();
		assertNull(_main._mainSetting);
		assertFalse(_main.isFinishing());
		_main.onBackPressed();
		assertTrue(_main.isFinishing());
	}
}
