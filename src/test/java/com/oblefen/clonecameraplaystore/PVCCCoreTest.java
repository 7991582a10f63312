/*
 * Robolectric tests calling PVCCCore directly, without any screen. Shots go in as JPEG bytes
 * through saveRawData, and resizeImage sets the preview and mask size. Strokes are drawn per step
 * and count in the mask only after accumulateMask; doProcess then composes the result that
 * loadResult copies out. Separate tests cover the backup image slots and the turn and mirror
 * operations on the adjust slot. JUnit builds a new test instance per test, so each test starts
 * from a new core.
 */
package com.oblefen.clonecameraplaystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.oblefen.clonecameraplaystore.PVCCCore.E_CCCORE_BACKUP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PVCCCoreTest {
	private final PVCCCore _core = new PVCCCore();

	private Bitmap overlay() {
		// The bitmap has the size of the current image, which loadOverlay fills.
		Bitmap shot = Bitmap.createBitmap(_core.getImageWidth(), _core.getImageHeight(), Bitmap.Config.ARGB_8888);
		_core.loadOverlay(shot);
		return shot;
	}

	/**
	 * Each shot is a 64x48 JPEG, red on the left and blue on the right, saved upright at 30x40; 0
	 * means it was accepted.
	 */
	private void take(int n) {
		for (int i = 0; i < n; i++) {
			assertEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.RED, Color.BLUE), 30, 40));
		}
		// With a 30:40 shot the asked 15x100 box gives 15x20 previews, as
		// previewsKeepTheShotsAspect checks.
		_core.resizeImage(15, 100);
	}

	private void line(int step, float x1, float y1, float x2, float y2, float width) {
		_core.drawTransparentLine(step, new PointF(x1, y1), new PointF(x2, y2), width);
	}

	private Bitmap shown(int step) {
		Bitmap bmp = Bitmap.createBitmap(_core.getMaskWidth(), _core.getMaskHeight(), Bitmap.Config.ARGB_8888);
		_core.loadPreview(bmp, step);
		// The shown frame is the step's preview with its mask and any unaccumulated stroke drawn
		// on top, over the whole bitmap.
		_core.drawMaskAndLine(bmp, step, new android.graphics.RectF(0, 0, bmp.getWidth(), bmp.getHeight()));
		return bmp;
	}

	private byte[] mask(int step) {
		byte[] mask = new byte[_core.getMaskWidth() * _core.getMaskHeight()];
		_core.saveMask(mask, step);
		return mask;
	}

	@Test
	public void shotIsUprightAtTheAskedSize() {
		// A 640x480 landscape JPEG saved at 600x800 comes out as a portrait image of exactly that
		// size.
		assertEquals(0, _core.saveRawData(Shots.jpeg(640, 480, Color.RED, Color.BLUE), 600, 800));
		assertEquals(600, _core.getImageWidth());
		assertEquals(800, _core.getImageHeight());
		Bitmap shot = overlay();
		// the landscape JPEG's left half is the portrait shot's top
		assertTrue(Shots.near(Color.RED, shot.getPixel(300, 100)));
		assertTrue(Shots.near(Color.BLUE, shot.getPixel(300, 700)));
	}

	@Test
	public void atMostFourShotsAndOnlyDecodableOnes() {
		// Empty data and a JPEG start marker followed by garbage are both rejected and leave the
		// image width at 0.
		assertNotEquals(0, _core.saveRawData(new byte[0], 600, 800));
		assertNotEquals(0, _core.saveRawData(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 }, 600, 800));
		assertEquals(0, _core.getImageWidth());
		take(4);
		// A fifth shot is refused after four.
		assertNotEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.GREEN, Color.GREEN), 30, 40));
		_core.doProcess();
		Bitmap result = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		_core.loadResult(result);
		// The red pixel shows the refused green shot took no part in the result.
		assertTrue(Shots.near(Color.RED, result.getPixel(15, 5)));
		// resetAll clears the shots, so a new shot is accepted again.
		_core.resetAll();
		assertEquals(0, _core.getImageWidth());
		assertEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.GREEN, Color.GREEN), 30, 40));
	}

	@Test
	public void previewsKeepTheShotsAspect() {
		take(2);
		assertEquals(15, _core.getPreviewWidth());
		assertEquals(20, _core.getPreviewHeight());
		assertEquals(15, _core.getMaskWidth());
		assertEquals(20, _core.getMaskHeight());
	}

	@Test
	public void strokeMarksTheMaskOnlyOnceAccumulated() {
		take(2);
		// A line of width 3 along row 5, from x = 2 to x = 12, is drawn on step 1.
		line(1, 2, 5, 12, 5, 3);
		// Byte 5 * 15 + 7 is pixel (7, 5) in the 15 wide mask; it stays clear while the stroke is
		// not accumulated.
		assertEquals(0, mask(1)[5 * 15 + 7]);
		// the stroke already shows, half covered with the mask colour, before it is accumulated
		Bitmap shown = shown(1);
		// Three rows above the line the preview is untouched, while on the line it is tinted.
		assertTrue(Shots.near(Color.RED, shown.getPixel(7, 2)));
		assertFalse(Shots.near(Color.RED, shown.getPixel(7, 5)));
		_core.accumulateMask(1);
		byte[] after = mask(1);
		// After accumulating, rows 5 and 6 are marked at x = 7 but row 8 is not.
		assertEquals(1, after[5 * 15 + 7]);
		assertEquals(1, after[6 * 15 + 7]);
		assertEquals(0, after[8 * 15 + 7]);
		// accumulating again adds nothing: the stroke buffer was cleared
		_core.clearMask(1);
		_core.accumulateMask(1);
		assertArrayEquals(new byte[15 * 20], mask(1));
	}

	@Test
	public void closedLoopIsFilledInsideOnly() {
		take(2);
		// Four width-1 lines outline the rectangle from (3, 3) to (11, 14).
		line(1, 3, 3, 11, 3, 1);
		line(1, 11, 3, 11, 14, 1);
		line(1, 11, 14, 3, 14, 1);
		line(1, 3, 14, 3, 3, 1);
		_core.fillClosedLoop(1);
		_core.accumulateMask(1);
		byte[] mask = mask(1);
		// The centre (7, 8) and the corner (3, 3) are marked; (7, 1) above and (13, 17) below the
		// rectangle are not.
		assertEquals(1, mask[8 * 15 + 7]);
		assertEquals(1, mask[3 * 15 + 3]);
		assertEquals(0, mask[1 * 15 + 7]);
		assertEquals(0, mask[17 * 15 + 13]);
	}

	@Test
	public void maskIsSavedAndRestored() {
		take(2);
		line(1, 0, 0, 14, 19, 2);
		_core.accumulateMask(1);
		byte[] saved = mask(1);
		// Clearing zeroes the mask, so the restore is seen to come from the saved bytes alone.
		_core.clearMask(1);
		assertArrayEquals(new byte[15 * 20], mask(1));
		_core.restoreMask(saved, 1);
		assertArrayEquals(saved, mask(1));
	}

	@Test
	public void compositeCopiesOnlyMaskedPixelsOfTheirShot() {
		// Shots 0, 1 and 2 are solid red, green and blue.
		assertEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.RED, Color.RED), 30, 40));
		assertEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.GREEN, Color.GREEN), 30, 40));
		assertEquals(0, _core.saveRawData(Shots.jpeg(64, 48, Color.BLUE, Color.BLUE), 30, 40));
		// A 15x20 mask over 30x40 shots means one mask pixel covers 2x2 image pixels.
		_core.resizeImage(15, 20);
		// Mask row 2 maps to image row about 4, mask row 17 to about 34; image row 20 is left
		// unmarked.
		line(1, 0, 2, 14, 2, 3);
		_core.accumulateMask(1);
		line(2, 0, 17, 14, 17, 3);
		_core.accumulateMask(2);
		_core.doProcess();
		Bitmap result = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		_core.loadResult(result);
		// Each marked band takes its step's colour, and the unmarked middle keeps red base shot 0.
		assertTrue(Shots.near(Color.GREEN, result.getPixel(15, 4)));
		assertTrue(Shots.near(Color.RED, result.getPixel(15, 20)));
		assertTrue(Shots.near(Color.BLUE, result.getPixel(15, 34)));
	}

	@Test
	public void backupSlotsKeepTheirOwnCopy() {
		Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		// An empty slot reports an error and size (0, 0).
		assertNotEquals(0, _core.getBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER));
		assertEquals(new Point(0, 0), _core.getBackupSize(E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER));
		_core.setBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
		// The same bitmap is repainted blue and stored in the other slot after red went into the
		// filter slot.
		bmp.eraseColor(Color.BLUE);
		_core.setBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL);
		// The filter slot still gives back red, so each slot keeps a copy of its own.
		assertEquals(new Point(3, 2), _core.getBackupSize(E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER));
		assertEquals(0, _core.getBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER));
		assertEquals(Color.RED, bmp.getPixel(2, 1));
		assertEquals(0, _core.getBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ORIGINAL));
		assertEquals(Color.BLUE, bmp.getPixel(2, 1));
		// Storing null empties the slot again.
		_core.setBackupImage(null, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER);
		assertNotEquals(0, _core.getBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_FILTER));
	}

	@Test
	public void adjustSlotTurnsAndMirrors() {
		// 3x2, red at the top left
		Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.RED);
		_core.setBackupImage(bmp, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
		// Starting from the 3x2 bitmap with red at (0, 0), two right turns then two left turns are
		// checked: sizes alternate between 2x3 and 3x2, and red moves to (1, 0), (2, 1), (1, 0)
		// and (0, 0).
		assertEquals(new Point(2, 3), turned(true, 1, 0));
		assertEquals(new Point(3, 2), turned(true, 2, 1));
		assertEquals(new Point(2, 3), turned(false, 1, 0));
		assertEquals(new Point(3, 2), turned(false, 0, 0));
		// After flipV red is at (2, 0), and after flipH at (2, 1).
		_core.flipV();
		assertEquals(new Point(3, 2), red());
		assertEquals(Color.RED, at(2, 0));
		_core.flipH();
		assertEquals(Color.RED, at(2, 1));
	}

	private Point turned(boolean right, int x, int y) {
		// Turns the adjust slot, checks where the red pixel went, and returns the slot's new size.
		if (right) {
			_core.rotateRight();
		} else {
			_core.rotateLeft();
		}
		assertEquals(Color.RED, at(x, y));
		return red();
	}

	private Point red() {
		// Returns the current size of the adjust slot.
		return _core.getBackupSize(E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST);
	}

	private int at(int x, int y) {
		Point size = red();
		// The adjust slot is read into a bitmap of its current size, which must succeed, before
		// the pixel is taken.
		Bitmap out = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		assertEquals(0, _core.getBackupImage(out, E_CCCORE_BACKUP.E_CCCORE_BACKUP_ADJUST));
		return out.getPixel(x, y);
	}
}
