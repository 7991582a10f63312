/*
 * Tests TutorialMenu's nine guides in Robolectric. Each guide's pages are checked for their
 * layout, number, picture and text, and the test pages through them by arrow buttons and by
 * synthesized swipes. It checks that back and home return to the menu and to MainActivity. Guides
 * after the first open a purchase popup when paging past their first page, unless DataManager has
 * the tutorial unlocked. Every action is followed by one second of main looper time, so scroll
 * animations and posted work finish before the page index is read.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TutorialMenuTest {

	/**
	 * Runs the activity through create, start, resume and visible.
	 */
	static TutorialMenu start() {
		return Robolectric.buildActivity(TutorialMenu.class).setup().get();
	}

	/**
	 * Runs every main-looper task due within the next second, including scroll animations.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// opens a guide from the menu as a user taps it
	static HorizontalPager open(TutorialMenu menu, int guide) {
		// Guide numbers run from 1 to 9 and index this array at guide minus one.
		int[] ids = { R.id.btn_tutorial_1, R.id.btn_tutorial_2, R.id.btn_tutorial_3, R.id.btn_tutorial_4,
				R.id.btn_tutorial_5, R.id.btn_tutorial_6, R.id.btn_tutorial_7, R.id.btn_tutorial_8, R.id.btn_tutorial_9 };
		assertTrue(menu.findViewById(ids[guide - 1]).performClick());
		idle();
		assertFalse(menu.findViewById(R.id.tutorialMenuScroll).isShown());
		// The pager of the opened guide; onBackPressed clears this field, so each open builds a
		// new one.
		return menu._detailScroll;
	}

	static int shown(HorizontalPager pager) {
		// Fails unless the pager rests exactly on a page boundary, so a half-finished or stuck
		// scroll is caught; for example, width 480 and scrollX 960 give page 2.
		assertEquals(0, pager.getScrollX() % pager.getWidth());
		return pager.getScrollX() / pager.getWidth();
	}

	static void click(HorizontalPager pager, int screen, int id) {
		// Every page has its own arrow buttons with the same ids, so the lookup is limited to one
		// page.
		assertTrue(pager.getChildAt(screen).findViewById(id).performClick());
		idle();
	}

	// a swipe through the window from x0 to x1 at the pager's height y, in the given time
	static void swipe(TutorialMenu menu, HorizontalPager pager, float x0, float x1, float y, long millis) {
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// The touch events use window coordinates, so the pager's top offset is added to put y
		// inside the pager.
		y += at[1];
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Ten moves split both distance and time evenly; for a 1000 ms swipe they arrive 100 ms
		// apart, ending where ACTION_UP lands.
		for( int i=1; i<=10; ++i )
			menu.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	static boolean popupShown(TutorialMenu menu) {
		// The popup is detected by its buy button being anywhere in the view tree.
		return menu.findViewById(R.id.purchase_buy) != null;
	}

	@Test
	public void everyGuideShowsItsPagesWithPictureNumberTitleAndText() {
		TutorialMenu menu = start();
		for( int g=1; g<=9; ++g ) {
			HorizontalPager pager = open(menu, g);
			int pages = TutorialMenu.getMaxIndex(g);
			assertEquals(pages, pager.getChildCount());
			for( int i=1; i<=pages; ++i ) {
				View page = pager.getChildAt(i - 1);
				assertEquals(pager.getWidth(), page.getWidth());
				// Pages sit side by side, page i starting at (i - 1) widths.
				assertEquals((i - 1) * pager.getWidth(), page.getLeft());
				assertNotNull(((ImageView)page.findViewById(R.id.tutorialContentImg)).getDrawable());
				assertEquals("" + i, ((TextView)page.findViewById(R.id.tutoDetailTitleNum)).getText().toString());
				assertTrue(((TextView)page.findViewById(R.id.tutoDetailTitle)).getText().length() > 0);
				assertTrue(((TextView)page.findViewById(R.id.tutoDetailText)).getText().length() > 0);
				// The left arrow shows from page 2 on, and the right arrow on every page but the
				// last.
				assertEquals(i > 1, page.findViewById(R.id.tutorialGoLeft).getVisibility() == View.VISIBLE);
				assertEquals(i < pages, page.findViewById(R.id.tutorialGoRight).getVisibility() == View.VISIBLE);
			}
			menu.onBackPressed();
			assertTrue(menu.findViewById(R.id.tutorialMenuScroll).isShown());
			assertNull(menu._detailScroll);
		}
	}

	@Test
	public void pagingByButtonsAndSwipesThenBackAndHome() {
		TutorialMenu menu = start();
		HorizontalPager pager = open(menu, 1);
		// Right twice goes from page 0 to 2, then left goes back to 1.
		assertEquals(0, shown(pager));
		click(pager, 0, R.id.tutorialGoRight);
		click(pager, 1, R.id.tutorialGoRight);
		assertEquals(2, shown(pager));
		click(pager, 2, R.id.tutorialGoLeft);
		assertEquals(1, shown(pager));

		// a slow drag past half a screen pages on (even from the right button), a short fast flick pages back,
		// a short slow drag springs back
		int w = pager.getWidth(), h = pager.getHeight();
		// A drag of 0.67 of a width over one second moves on from page 1 to 2.
		swipe(menu, pager, w * 0.97f, w * 0.3f, h - 10, 1000);
		assertEquals(2, shown(pager));
		// A 0.15-width drag to the right in 40 ms goes back to page 1.
		swipe(menu, pager, w * 0.3f, w * 0.45f, h / 2, 40);
		assertEquals(1, shown(pager));
		// A 0.2-width drag over one second stays on page 1.
		swipe(menu, pager, w * 0.5f, w * 0.3f, h / 2, 1000);
		assertEquals(1, shown(pager));

		// back returns to the menu, then to the main screen
		assertTrue(menu.findViewById(R.id.tutorial_back).performClick());
		assertTrue(menu.findViewById(R.id.tutorialMenuScroll).isShown());
		// The first back only leaves the guide and starts nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(menu.findViewById(R.id.tutorial_back).performClick());
		Intent main = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(menu.isFinishing());

		// home from inside a guide goes straight to the main screen
		menu = start();
		open(menu, 4);
		assertTrue(menu.findViewById(R.id.tutorial_home).performClick());
		main = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void paidGuidesOpenThePurchasePopupWhichBuysAndCloses() {
		TutorialMenu menu = start();
		HorizontalPager pager = open(menu, 3);
		click(pager, 0, R.id.tutorialGoRight);
		assertTrue(popupShown(menu));
		assertEquals(0, shown(pager));

		// buying goes to the billing service, which answers unpaid
		ReflectionHelpers.setStaticField(MiCommplatform.class, "sInstance", null);
		assertTrue(menu.findViewById(R.id.purchase_buy).performClick());
		assertNotNull(MiCommplatform.getInstance());
		// The billing service answers unpaid, so the tutorial stays locked.
		assertFalse(DataManager.sharedManager().isUnlockedTutorial());
		assertTrue(menu.findViewById(R.id.purchase_close).performClick());
		assertFalse(popupShown(menu));
		assertNull(menu._popup);

		// still locked: a swipe opens it again and back only closes the popup
		swipe(menu, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2, 1000);
		assertTrue(popupShown(menu));
		assertEquals(0, shown(pager));
		menu.onBackPressed();
		assertFalse(popupShown(menu));
		assertNull(menu._popup);
		// Back closed only the popup; the same guide pager is still shown.
		assertTrue(menu._detailScroll == pager && pager.isShown());
	}

	@Test
	public void lockRuleFirstGuideFreeOthersLockedUntilUnlocked() {
		TutorialMenu menu = start();
		HorizontalPager pager = open(menu, 1);
		click(pager, 0, R.id.tutorialGoRight);
		assertFalse(popupShown(menu));
		assertEquals(1, shown(pager));
		menu.onBackPressed();
		for( int g=2; g<=9; ++g ) {
			pager = open(menu, g);
			click(pager, 0, R.id.tutorialGoRight);
			assertTrue(popupShown(menu));
			assertEquals(0, shown(pager));
			// The first back closes the popup and the second leaves the guide.
			menu.onBackPressed();
			menu.onBackPressed();
		}

		// Preferences are initialised with the activity's context before the unlock flag is
		// written.
		DataManager.sharedManager().initPreference(menu);
		DataManager.sharedManager().setUnlockTutorial(true);
		try {
			// A new menu is started after unlocking, and the last guide then pages on without a
			// popup.
			menu = start();
			pager = open(menu, 9);
			click(pager, 0, R.id.tutorialGoRight);
			assertFalse(popupShown(menu));
			assertEquals(1, shown(pager));
		}
		finally {
			// Locks the tutorial again even when an assertion fails, so the shared manager's flag
			// does not carry into other tests.
			DataManager.sharedManager().setUnlockTutorial(false);
		}
	}
}
