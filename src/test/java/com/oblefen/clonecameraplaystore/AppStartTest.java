/*
 * Starts the app the way its launcher would and records the first screen. It looks up the one
 * activity in the app's own package that answers MAIN/LAUNCHER and builds it through its full
 * start. It then draws the window's decor view into a bitmap, saves that bitmap as a PNG and
 * prints the visible texts and buttons. The test passes only if there is exactly one launcher
 * activity and at least one button is showing.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

// The README's start command: the app as its launcher starts it, its window saved as target/main-screen.png
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsFromLauncher() throws Exception {
		// setPackage keeps launcher activities of other installed packages out of the query, so
		// the count of one refers to this app alone.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		// the class name comes from the manifest, and asSubclass throws at once if it isn't an
		// Activity.
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		View decor = activity.getWindow().getDecorView();
		// the bitmap takes the size the decor view has after setup laid it out.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// the relative path resolves against the test run's working directory; if target does not
		// exist there, FileOutputStream throws.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(main.getSimpleName() + " " + screen.getWidth() + "x" + screen.getHeight() + " saved as " + png.getAbsolutePath());
		assertTrue(print(decor) > 0);
	}

	// prints the texts and buttons on screen, returns how many buttons there are
	private static int print(View view) {
		// a hidden or gone view is skipped together with its whole subtree, so closed panels add
		// no texts and no buttons.
		if (view.getVisibility() != View.VISIBLE) {
			return 0;
		}
		int buttons = 0;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text:   " + ((TextView) view).getText());
		}
		// a button here is any clickable view with an id; getResourceEntryName throws for an id
		// that is not a resource.
		if (view.isClickable() && view.getId() != View.NO_ID) {
			CharSequence label = view.getContentDescription();
			System.out.println("button: " + view.getResources().getResourceEntryName(view.getId()) + (label != null ? " (" + label + ")" : ""));
			buttons++;
		}
		// the count sums over all children recursively, so nested buttons count too.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				buttons += print(((ViewGroup) view).getChildAt(i));
			}
		}
		return buttons;
	}
}
