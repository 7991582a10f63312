/*
 * Checks the image filters on small synthetic pictures. The first test runs every filter name of
 * the three FilterSelectView groups through makeFilteredImage on an 8×8 gradient. It requires each
 * result to differ from the original and from the other filters of its group. For the retro and
 * special groups it also requires the core's thumbnail filter at the same position to give
 * identical pixels. The second test pins the exact output of the sepia and red-scale filters for
 * three fixed colours.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.oblefen.clonecameraplaystore.toolbar.FilterSelectView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTest
{
	// The three groups of FilterSelectView, by the names its thumbnails carry
	private static final String[][] GROUPS = {
		{ "Green Scale", "Yellow Scale", "Purple Scale", "Cyan Scale", "Blue Scale", "Orange Scale", "Red Scale", "Black&White", "Sepia" },
		{ "Lomo", "Vintage", "Out Focus", "CrossProcess", "Hipster", "Tangerine", "Memory", "Punch Drunk", "Fat Old Sun" },
		{ "Color Burn", "Propaganda", "Nouvelle Vague", "Engagement", "Decadence", "Pop", "Refugee", "Sci-fi Punk", "Wood Stock" } };

	private static Bitmap picture()
	{
		// red rises with x (0 to 252 in steps of 36), green rises with y, and blue falls with x+y
		// (255 down to 255 − 14·18 = 3), so no two pixels are alike.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; ++y)
			for (int x = 0; x < 8; ++x)
				b.setPixel(x, y, Color.rgb(x * 36, y * 36, 255 - (x + y) * 18));
		return b;
	}

	private static int[] pixels(Bitmap b)
	{
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	@Test
	public void eachFilterOfAGroupChangesThePictureItsOwnWay()
	{
		Application app = RuntimeEnvironment.getApplication();
		PVCCCore core = DataManager.sharedManager().cccore;
		// the core gets the app context, and DataManager its editing image view, before the filter
		// view is made.
		core.setAppContext(app);
		DataManager._edittingImage = new EdittingImageView(app);
		FilterSelectView view = new FilterSelectView(app);
		// the thumbnails of the retro and special groups, as loadRetroImage / loadSpecialImage make them
		List<List<BiFunction<Bitmap, Boolean, Bitmap>>> thumbs = Arrays.asList(null,
				Arrays.asList(core::filterLomo, core::filterVintage, core::filterBlur, core::filterCrossProcess, core::filterHipster,
						core::filterTangerine, core::filterMemory, core::filterNeon, core::filterAncient),
				Arrays.asList(core::filterColorBurn, core::filterPropaganda, core::filterNouvelle, core::filterEngagement,
						core::filterDecadence, core::filterPop, core::filterRefugee, core::filterScifipunk, core::filterWoodStock));
		int[] original = pixels(picture());
		for (int g = 0; g < 3; ++g)
		{
			Set<String> looks = new HashSet<String>();
			for (int f = 0; f < 9; ++f)
			{
				String name = GROUPS[g][f];
				// each filter gets a freshly made picture, so a filter that changes its input
				// can't affect the next one.
				int[] filtered = pixels(view.makeFilteredImage(picture(), name));
				assertFalse(name, Arrays.equals(original, filtered));
				// add returns false on a repeat, so two filters of one group that give the same
				// pixels fail here.
				assertTrue(name, looks.add(Arrays.toString(filtered)));
				// the same tints from filter/thumb/ and filter/ leave the same look
				if (g > 0)
					assertArrayEquals(name, filtered, pixels(thumbs.get(g).get(f).apply(picture(), true)));
			}
		}
	}

	@Test
	public void sepiaAndRedScaleGiveTheirTones()
	{
		// a plain core with no app context is enough for these two filters.
		PVCCCore core = new PVCCCore();
		Bitmap b = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		b.setPixels(new int[] { Color.rgb(200, 100, 50), Color.WHITE, Color.BLACK }, 0, 3, 0, 0, 3, 1);
		// (200, 100, 50) becomes (165, 147, 114); white clips at 255 in red and green and gets 239
		// in blue; black stays black.
		assertArrayEquals(new int[] { Color.rgb(165, 147, 114), Color.rgb(255, 255, 239), Color.BLACK }, pixels(core.filterSepia(b)));
		b.setPixels(new int[] { Color.rgb(128, 128, 128), Color.WHITE, Color.BLACK }, 0, 3, 0, 0, 3, 1);
		// mid grey 128 becomes pure red at 224, while white and black come out unchanged.
		assertArrayEquals(new int[] { Color.rgb(224, 0, 0), Color.WHITE, Color.BLACK }, pixels(core.filterRed(b)));
	}
}
