/*
 * Keeps up to four camera shots with their scaled previews, and for each shot a stroke layer and a
 * mask layer, both one byte per preview pixel. It then builds a full-size result that starts from
 * shot 0 and takes each later shot's pixels wherever that shot's mask is set. Calls need an order:
 * setCameraFacing, then saveRawData once per shot, then resizeImage to make the previews, masks
 * and strokes, then per shot drawTransparentLine, fillClosedLoop and accumulateMask, then
 * doProcess and loadResult. Separately, the filter methods recolour a bitmap in place through one
 * shared per-pixel routine, and three backup slots hold bitmap copies that can be turned and
 * mirrored.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PVCCCore {
	
	private static final String TAG = "PVCCCore";
	
	/**
	 * Backup slots; the public backup methods map FILTER, ORIGINAL and ADJUST to slots 0, 1 and 2.
	 */
	public enum E_CCCORE_BACKUP {
		E_CCCORE_BACKUP_FILTER,
		E_CCCORE_BACKUP_ORIGINAL,
		E_CCCORE_BACKUP_ADJUST
	}
	
	/**
	 * Only loadTexture reads it, to open assets, so it must be set before any filter that loads a
	 * texture.
	 */
	private Context context = null;
	
	public void setAppContext(Context c) 
	{
		context  = c;
	}
	
	/**
	 * Coordinates are cut to whole numbers before drawing; step picks the shot whose stroke layer
	 * is painted, and that layer exists only after resizeImage.
	 */
	public void drawTransparentLine(int step, PointF p1, PointF p2, float width)
	{
		drawTransparentLine0(step, (long)p1.x, (long)p1.y, (long)p2.x, (long)p2.y, width);
	}
	public void fillClosedLoop(int step)
	{
		fillClosedLoop0(step);
	}
	public void fillClosedLoop(byte[] data, int width, int height)
	{
		fillClosedLoop1(data, width, height);
	}
	public void accumulateMask(int step)
	{
		accumulateMask0(step);
	}
	/**
	 * The bound is cut to whole numbers, and only that rectangle of the bitmap is rewritten, so a
	 * caller can refresh just the area a stroke touched.
	 */
	public void drawMaskAndLine(Bitmap mask, int step, RectF bound)
	{
		drawMaskAndLine0(mask, step, (int)bound.left, (int)bound.top, (int)bound.right, (int)bound.bottom);
	}
	
	public void clearMask(int step)
	{
		clearMask0(step);
	}
	
	/**
	 * saveRawData reads this to choose the rotation and mirror, so it must be set before the shots
	 * are saved.
	 */
	public void setCameraFacing(boolean front)
	{
		if (front)
			setCameraFacing0(1);
		else
			setCameraFacing0(0);
	}
	
	public void setImageSkip(int skip, int orient)
	{
		setImageSkip0(skip, orient);
	}
	
	public int getImageWidth()
	{
		return getImageWidth0();
	}
	
	public int getImageHeight()
	{
		return getImageHeight0();
	}
	
	public int getPreviewWidth()
	{
		return getPreviewWidth0();
	}
	
	public int getPreviewHeight()
	{
		return getPreviewHeight0();
	}
	
	public int getMaskWidth() {
		return getMaskWidth0();
	}
	public int getMaskHeight() {
		return getMaskHeight0();
	}
	
	public void resetAll()
	{
		resetAll0();
	}
	
	/**
	 * Returns 0 when the shot is kept, 1 when four shots are already held, 2 when the bytes can't
	 * be decoded.
	 */
	public int saveRawData(byte[] data, int width, int maxsize)
	{
		return saveRawData0(data, width, maxsize);
	}
	
	/**
	 * Like the Bitmap overload of loadPreview, draws preview number skip stretched over the whole
	 * of image.
	 */
	public void loadThumbnail(Bitmap image, int skip)
	{
		loadThumbnail0(image, skip);
	}
	public void loadPreview(Bitmap image, int skip)
	{
		loadPreview0(image, skip);
	}
	public void loadPreview(int[] prev, int size)
	{
		loadPreview1(prev, size);
	}
	
	public void resizeImage(int bwidth, int bheight)
	{
		resizeImage0(bwidth, bheight);
	}
	
	public void loadOverlay(Bitmap image)
	{
		loadOverlay0(image);
	}
	
	public void loadResult(Bitmap image)
	{
		loadResult0(image);
	}
	
	/**
	 * A null buffer is ignored; the copy covers the shorter of the two lengths.
	 */
	public void saveMask(byte[] mask, int step)
	{
		if (null != mask) {
			saveMask0(mask, step);
		}
	}
	
	public void restoreMask(byte[] mask, int step)
	{
		if (null != mask) {
			restoreMask0(mask, step);
		}
	}
	
	public void doProcess()
	{
		doProcess0();
	}
	
	////////////////////////////////////////////
	//private members
	////////////////////////////////////////////
	private static final int MAX_SHOT = 4;
	/**
	 * Colour averaged half and half with preview pixels to show where the mask or stroke is set.
	 */
	private static final int MASK_COLOR = 0xFFFF3030;
	
	/**
	 * 1 for the front camera, 0 for the back.
	 */
	private int			_nFacing = 0;
	/**
	 * Number of filled slots in _arrShots, from 0 to MAX_SHOT; slots fill in order from 0.
	 */
	private int			_nShots = 0;
	private Bitmap[]	_arrShots = new Bitmap[MAX_SHOT];
	/**
	 * Previews, masks and strokes are indexed by shot and made by resizeImage; each mask and
	 * stroke holds one byte per preview pixel at index y * width + x, nonzero meaning set.
	 */
	private Bitmap[]	_arrPreviews = new Bitmap[MAX_SHOT];
	private byte[][]	_arrMasks = new byte[MAX_SHOT][];
	private byte[][]	_arrStrokes = new byte[MAX_SHOT][];
	private int			_nPreviewWidth = 0;
	private int			_nPreviewHeight = 0;
	/**
	 * ARGB pixels of the composed image at shot size, written by doProcess.
	 */
	private int[]		_arrResult = null;
	/**
	 * Backup bitmaps: slot 0 filter, 1 original, 2 adjust.
	 */
	private Bitmap[]	_arrBackups = new Bitmap[3];
	
	// marks every stroke pixel within width/2 of the segment
	private void drawTransparentLine0(int step, long x1, long y1, long x2, long y2, float width)
	{
		byte[] stroke = _arrStrokes[step];
		int w = _nPreviewWidth;
		float r = width / 2;
		float dx = x2 - x1, dy = y2 - y1;
		float len2 = dx * dx + dy * dy;
		// The search box is the segment's bounding box grown by the radius and cut to the preview,
		// so a segment running off the image paints only the part inside and never indexes past
		// the layer.
		int left = Math.max(0, (int)Math.floor(Math.min(x1, x2) - r));
		int right = Math.min(w - 1, (int)Math.ceil(Math.max(x1, x2) + r));
		int top = Math.max(0, (int)Math.floor(Math.min(y1, y2) - r));
		int bottom = Math.min(_nPreviewHeight - 1, (int)Math.ceil(Math.max(y1, y2) + r));
		for (int y = top; y <= bottom; y++)
		{
			for (int x = left; x <= right; x++)
			{
				// t is the pixel's projection onto the segment, clamped to 0..1 so the nearest
				// point stays between the ends; a zero-length segment uses t 0 and paints a disc.
				// Example: from (10,10) to (20,10) with width 4, pixel (22,10) gets t 1, nearest
				// point (20,10), distance 2, and is set, while (22,12) lies at squared distance 8,
				// over 4, and is left.
				float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
				float ex = x1 + t * dx - x, ey = y1 + t * dy - y;
				if (ex * ex + ey * ey <= r * r)
					stroke[y * w + x] = 1;
			}
		}
	}
	
	// whatever the border can't reach without crossing the stroke is inside the loop
	private void fillClosedLoop0(int step)
	{
		byte[] stroke = _arrStrokes[step];
		int w = _nPreviewWidth, size = _nPreviewWidth * _nPreviewHeight;
		// A pixel is marked outside before it is pushed, so each is pushed at most once and a
		// stack of size entries can't overflow.
		boolean[] outside = new boolean[size];
		int[] stack = new int[size];
		int n = 0;
		for (int i = 0; i < size; i++)
		{
			int x = i % w;
			// Seeds are unset pixels in the left or right column or the top or bottom row.
			if ((x == 0 || x == w - 1 || i < w || i >= size - w) && stroke[i] == 0)
			{
				outside[i] = true;
				stack[n++] = i;
			}
		}
		while (n > 0)
		{
			int i = stack[--n];
			int x = i % w;
			// Left and right neighbours are -1 at the row ends so the fill can't wrap onto the
			// next row; up and down neighbours past the image fail the range test below.
			int[] next = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w };
			for (int j : next)
			{
				if (j >= 0 && j < size && !outside[j] && stroke[j] == 0)
				{
					outside[j] = true;
					stack[n++] = j;
				}
			}
		}
		// Every unreached pixel, on the stroke or enclosed by it, ends set; an open stroke lets
		// the fill leak inside, so only the stroke itself stays set. Example: a closed ring in the
		// middle of the preview leaves its interior unreached, so the whole disc becomes set.
		for (int i = 0; i < size; i++)
		{
			if (!outside[i])
				stroke[i] = 1;
		}
	}
	private native void fillClosedLoop1(byte[] data, int width, int height);
	/**
	 * Merges the stroke into the mask, then clears the stroke so the next stroke starts empty;
	 * both arrays come from resizeImage at the same length.
	 */
	private void accumulateMask0(int step)
	{
		byte[] mask = _arrMasks[step], stroke = _arrStrokes[step];
		for (int i = 0; i < mask.length; i++)
		{
			if (stroke[i] != 0)
				mask[i] = 1;
		}
		Arrays.fill(stroke, (byte)0);
	}
	
	// the preview inside the bound, half covered with the mask colour where the mask or the stroke is set
	private void drawMaskAndLine0(Bitmap mask, int step, int l, int t, int r, int b)
	{
		int w = _nPreviewWidth;
		l = Math.max(0, l);
		t = Math.max(0, t);
		// Right and bottom are exclusive and cut to both the preview and the target bitmap; an
		// empty or inverted rectangle returns without drawing.
		r = Math.min(Math.min(w, mask.getWidth()), r);
		b = Math.min(Math.min(_nPreviewHeight, mask.getHeight()), b);
		if (r <= l || b <= t)
			return;
		
		int bw = r - l, bh = b - t;
		int[] pixels = new int[bw * bh];
		// Pixels come from the preview, so areas without mask or stroke are restored to the plain
		// preview.
		_arrPreviews[step].getPixels(pixels, 0, bw, l, t, bw, bh);
		byte[] m = _arrMasks[step], s = _arrStrokes[step];
		for (int y = 0; y < bh; y++)
		{
			for (int x = 0; x < bw; x++)
			{
				int i = (t + y) * w + l + x;
				if (m[i] != 0 || s[i] != 0)
				{
					int p = pixels[y * bw + x];
					// Clearing each channel's low bit before halving stops a bit from carrying
					// into the next channel, and two halves sum to at most 254, so no channel
					// overflows; example, channels 200 and 100 give 100 + 50 = 150. Alpha is
					// forced opaque.
					pixels[y * bw + x] = 0xFF000000 | (((p & 0xFEFEFE) >> 1) + ((MASK_COLOR & 0xFEFEFE) >> 1));
				}
			}
		}
		mask.setPixels(pixels, 0, bw, l, t, bw, bh);
	}
	/**
	 * Empties both the mask and the pending stroke of one shot.
	 */
	private void clearMask0(int step)
	{
		Arrays.fill(_arrMasks[step], (byte)0);
		Arrays.fill(_arrStrokes[step], (byte)0);
	}
	
	private void setCameraFacing0(int front)
	{
		_nFacing = front;
	}
	private native void setImageSkip0(int skip, int orient);
	/**
	 * Size of shot 0, or 0 when no shot is held; resizeImage, doProcess and loadResult use it for
	 * every shot.
	 */
	private int getImageWidth0()
	{
		return _nShots > 0 ? _arrShots[0].getWidth() : 0;
	}
	private int getImageHeight0()
	{
		return _nShots > 0 ? _arrShots[0].getHeight() : 0;
	}
	private int getPreviewWidth0()
	{
		return _nPreviewWidth;
	}
	private int getPreviewHeight0()
	{
		return _nPreviewHeight;
	}
	/**
	 * Masks are made at preview size, so their size is the preview's.
	 */
	private int getMaskWidth0()
	{
		return _nPreviewWidth;
	}
	private int getMaskHeight0()
	{
		return _nPreviewHeight;
	}
	
	/**
	 * Drops shots, previews, masks, strokes and result; camera facing and backups are kept.
	 */
	private void resetAll0()
	{
		_nShots = 0;
		Arrays.fill(_arrShots, null);
		Arrays.fill(_arrPreviews, null);
		Arrays.fill(_arrMasks, null);
		Arrays.fill(_arrStrokes, null);
		_nPreviewWidth = 0;
		_nPreviewHeight = 0;
		_arrResult = null;
	}
	
	// the camera's JPEG turned upright (portrait), mirrored for the front camera, scaled to width x maxsize
	private int saveRawData0(byte[] data, int width, int maxsize)
	{
		// Checked before decoding, so a full set returns 1 even for bad data.
		if (_nShots >= MAX_SHOT)
			return 1;
		Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (raw == null)
			return 2;
		
		Matrix m = new Matrix();
		// A wider-than-tall image gets a quarter turn, 90 degrees for the back camera and 270 for
		// the front; the front image is then mirrored left to right, after the turn because
		// postScale follows postRotate.
		if (raw.getWidth() > raw.getHeight())
			m.postRotate(_nFacing == 1 ? 270 : 90);
		if (_nFacing == 1)
			m.postScale(-1, 1);
		Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
		// The scale goes to exactly width by maxsize, so the caller sets the aspect; example, a
		// 4000 x 3000 back-camera image becomes 3000 x 4000, then width x maxsize.
		_arrShots[_nShots++] = Bitmap.createScaledBitmap(upright, width, maxsize, true);
		return 0;
	}
	private void loadThumbnail0(Bitmap image, int skip)
	{
		drawScaled(_arrPreviews[skip], image);
	}
	private void loadPreview0(Bitmap image, int skip)
	{
		drawScaled(_arrPreviews[skip], image);
	}
	private native void loadPreview1(int[] prev, int size);
	
	// previews keep the shots' aspect inside bwidth x bheight; the masks have the previews' size
	private void resizeImage0(int bwidth, int bheight)
	{
		int iw = getImageWidth0(), ih = getImageHeight0();
		// The smaller ratio fits the whole shot in the box; example, 1080 x 1920 shots in a 540 x
		// 1000 box give min(0.5, 0.52) = 0.5 and previews of 540 x 960.
		float scale = Math.min((float)bwidth / iw, (float)bheight / ih);
		_nPreviewWidth = (int)(iw * scale);
		_nPreviewHeight = (int)(ih * scale);
		for (int i = 0; i < _nShots; i++)
		{
			_arrPreviews[i] = Bitmap.createScaledBitmap(_arrShots[i], _nPreviewWidth, _nPreviewHeight, true);
			// New empty masks and strokes replace any painted before, so masks saved earlier must
			// be restored after this call.
			_arrMasks[i] = new byte[_nPreviewWidth * _nPreviewHeight];
			_arrStrokes[i] = new byte[_nPreviewWidth * _nPreviewHeight];
		}
	}
	private void loadOverlay0(Bitmap image)
	{
		// Draws shot 0, at full size, scaled over the whole of image.
		drawScaled(_arrShots[0], image);
	}
	private void loadResult0(Bitmap image)
	{
		// image must be at least shot size and doProcess must have run; rows are copied with the
		// shot width as stride.
		int iw = getImageWidth0();
		image.setPixels(_arrResult, 0, iw, 0, 0, iw, getImageHeight0());
	}
	private void saveMask0(byte[] mask, int step)
	{
		System.arraycopy(_arrMasks[step], 0, mask, 0, Math.min(mask.length, _arrMasks[step].length));
	}
	private void restoreMask0(byte[] mask, int step)
	{
		System.arraycopy(mask, 0, _arrMasks[step], 0, Math.min(mask.length, _arrMasks[step].length));
	}

	// shot 0 at full size, with the pixels of each other shot wherever its mask (scaled up) is set
	private void doProcess0()
	{
		int iw = getImageWidth0(), ih = getImageHeight0();
		int[] result = new int[iw * ih];
		int[] shot = new int[iw * ih];
		// Shot 0 is the base and its mask is never read.
		_arrShots[0].getPixels(result, 0, iw, 0, 0, iw, ih);
		for (int i = 1; i < _nShots; i++)
		{
			byte[] mask = _arrMasks[i];
			// Each later shot is read at shot 0's size, and a later shot overwrites an earlier one
			// where their masks overlap.
			_arrShots[i].getPixels(shot, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++)
			{
				// Nearest mask pixel by integer scaling; example, with shots 1920 high and
				// previews 960 high, row 1919 maps to mask row 1919 * 960 / 1920 = 959.
				int row = (y * _nPreviewHeight / ih) * _nPreviewWidth;
				for (int x = 0; x < iw; x++)
				{
					if (mask[row + x * _nPreviewWidth / iw] != 0)
						result[y * iw + x] = shot[y * iw + x];
				}
			}
		}
		_arrResult = result;
	}
	
	private static void drawScaled(Bitmap src, Bitmap dst)
	{
		// Bitmap filtering smooths the stretch, and all of dst is painted over.
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
	}
	
	private Bitmap loadTexture(String filename, boolean thumb)
	{
		// Thumbnail textures come from filter/thumb/, full ones from filter/.
		String file = new String ();
		Bitmap loadImg = null;
		
		file += thumb ? "filter/thumb/" : "filter/";
		file += filename;
		
		// A file that can't be opened or read logs its path and leaves the result null.
		try 
		{
			AssetManager am = context.getAssets();
			InputStream is = am.open(file);
			loadImg = BitmapFactory.decodeStream(is);
			is.close();
		} 
		catch ( IOException e ) 
		{
			Log.e("TAG", "loadTexture : Cannot read texture (" + file + ")");
		}
		
		return loadImg;
	}
	
	/**
	 * Each filter changes image in place and returns the same bitmap; those that load textures
	 * take them from the thumbnail folder when thumb is true and recycle them after use.
	 */
	public Bitmap filterBlack(Bitmap image)
	{
		filterBlack0(image);
		return image;
	}
	public Bitmap filterGray(Bitmap image)
	{
		filterGray0(image);
		return image;
	}
	public Bitmap filterBlacknWhite(Bitmap image)
	{
		filterBlacknWhite0(image);
		return image;
	}
	public Bitmap filterOrange(Bitmap image)
	{
		filterOrange0(image);
		return image;
	}
	public Bitmap filterCyan(Bitmap image)
	{
		filterCyan0(image);
		return image;
	}
	public Bitmap filterWhite(Bitmap image)
	{
		filterWhite0(image);
		return image;
	}
	public Bitmap filterGreen(Bitmap image)
	{
		filterGreen0(image);
		return image;
	}
	public Bitmap filterPurple(Bitmap image)
	{
		filterPurple0(image);
		return image;
	}
	public Bitmap filterYellow(Bitmap image)
	{
		filterYellow0(image);
		return image;
	}
	public Bitmap filterBlue(Bitmap image)
	{
		filterBlue0(image);
		return image;
	}
	public Bitmap filterRed(Bitmap image)
	{
		filterRed0(image);
		return image;
	}
	public Bitmap filterSepia(Bitmap image)
	{
		filterSepia0(image);
		return image;
	}
	public Bitmap filterLomo(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_lomo.png", thumb);
		filterLomo0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterVintage(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_lomo.png", thumb);
		filterVintage0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterCrossProcess(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_crossprocess_t1.png", thumb);
		filterCrossProcess0(image, tex);
		tex.recycle();
		return image;
	}
	
	public Bitmap filterHipster(Bitmap image, boolean thumb)
	{
		Bitmap tex1 = loadTexture("filter_hipster_t1.png", thumb);
		Bitmap tex2 = loadTexture("filter_hipster_t2.png", thumb);
		filterHipster0(image, tex1, tex2);
		tex1.recycle();
		tex2.recycle();
		return image;
	}
	public Bitmap filterTangerine(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_tangerine_t1.png", thumb);
		filterTangerine0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterMemory(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_memory_t1.png", thumb);
		filterMemory0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterNeon(Bitmap image, boolean thumb)
	{
		filterNeon0(image);
		return image;
	}
	public Bitmap filterAncient(Bitmap image, boolean thumb)
	{
		filterAncient0(image);
		return image;
	}
	public Bitmap filterPop(Bitmap image, boolean thumb)
	{
		Bitmap tex1 = loadTexture("filter_pop_t1.png", thumb);
		Bitmap tex2 = loadTexture("filter_pop_t2.png", thumb);	
		filterPop0(image, tex1, tex2);
		tex1.recycle();
		tex2.recycle();
		return image;
	}
	public Bitmap filterBlur(Bitmap image, boolean thumb)
	{
		filterBlur0(image);
		return image;
	}
	public Bitmap filterColorBurn(Bitmap image, boolean thumb)
	{
		filterColorBurn0(image);
		return image;
	}
	public Bitmap filterPropaganda(Bitmap image, boolean thumb)
	{
		filterPropaganda0(image);
		return image;
	}
	
	public Bitmap filterNouvelle(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_legacy.png", thumb);
		filterNouvelle0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterEngagement(Bitmap image, boolean thumb)
	{
		Bitmap tex1 = loadTexture("filter_tone1.png", thumb);
		Bitmap tex2 = loadTexture("filter_tone2.png", thumb);
		filterEngagement0(image, tex1, tex2);
		tex1.recycle();
		tex2.recycle();
		return image;
	}
	public Bitmap filterDecadence(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_decadence.png", thumb);
		filterDecadence0(image, tex);
		tex.recycle();
		return image;
	}
	public Bitmap filterRefugee(Bitmap image, boolean thumb)
	{
		filterRefugee0(image);
		return image;
	}
	public Bitmap filterScifipunk(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_sharbet.png", thumb);
		filterScifipunk0(image, tex);
		tex.recycle();
		
		return image;
	}
	public Bitmap filterWoodStock(Bitmap image, boolean thumb)
	{
		Bitmap tex = loadTexture("filter_sunset.png", thumb);
		filterWoodStock0(image, tex);
		tex.recycle();
		return image;
	}
	
	private native void filterBlack0(Bitmap image);
	private native void filterGray0(Bitmap image);
	private void filterBlacknWhite0(Bitmap image)
	{
		// Grey by saturation 0, then a curve that darkens shadows and lifts highlights; example,
		// 32 maps to 48 * 32 / 64 = 24.
		int[] c = curve(0, 0, 64, 48, 192, 208, 255, 255);
		applyFilter(image, saturation(0), c, c, c, 0);
	}
	/**
	 * Each single-colour filter here is filterScale with its own mid-grey colour.
	 */
	private void filterOrange0(Bitmap image)
	{
		filterScale(image, 255, 128, 0);
	}
	private void filterCyan0(Bitmap image)
	{
		filterScale(image, 0, 192, 224);
	}
	private native void filterWhite0(Bitmap image);
	private void filterGreen0(Bitmap image)
	{
		filterScale(image, 0, 192, 0);
	}
	private void filterPurple0(Bitmap image)
	{
		filterScale(image, 144, 32, 192);
	}
	private void filterYellow0(Bitmap image)
	{
		filterScale(image, 224, 208, 0);
	}
	private void filterBlue0(Bitmap image)
	{
		filterScale(image, 0, 64, 224);
	}
	private void filterRed0(Bitmap image)
	{
		filterScale(image, 224, 0, 0);
	}
	private void filterSepia0(Bitmap image)
	{
		int[] c = curve(0, 0, 255, 255);
		// Rows give the new red, green and blue from weighted old channels with no offset; sums
		// above 255 are clipped at the lookup, for example white reaches about 344 on the red row.
		float[] m = { 0.393f, 0.769f, 0.189f, 0, 0.349f, 0.686f, 0.168f, 0, 0.272f, 0.534f, 0.131f, 0 };
		applyFilter(image, m, c, c, c, 0);
	}
	private void filterHipster0(Bitmap image, Bitmap tex1, Bitmap tex2)
	{
		applyFilter(image, saturation(0.8f), curve(0, 30, 128, 140, 255, 240), curve(0, 20, 128, 130, 255, 235),
				curve(0, 60, 128, 120, 255, 210), 0.2f, tex1, tex2);
	}
	private void filterCrossProcess0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(1.2f), curve(0, 0, 64, 40, 192, 230, 255, 255), curve(0, 0, 64, 50, 192, 215, 255, 255),
				curve(0, 40, 255, 200), 0, tex);
	}
	private void filterMemory0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(0.4f), curve(0, 50, 128, 160, 255, 250), curve(0, 45, 128, 150, 255, 240),
				curve(0, 40, 128, 135, 255, 225), 0.2f, tex);
	}
	private void filterNeon0(Bitmap image)
	{
		int[] c = curve(0, 0, 80, 50, 176, 210, 255, 255);
		applyFilter(image, saturation(1.8f), c, c, c, 0);
	}
	private void filterLomo0(Bitmap image, Bitmap tex)
	{
		int[] c = curve(0, 0, 64, 40, 192, 220, 255, 255);
		applyFilter(image, saturation(1.3f), c, c, curve(0, 0, 64, 32, 192, 210, 255, 240), 0.6f, tex);
	}
	private void filterAncient0(Bitmap image)
	{
		applyFilter(image, saturation(0.5f), curve(0, 60, 128, 170, 255, 255), curve(0, 40, 128, 140, 255, 230),
				curve(0, 20, 128, 90, 255, 170), 0.5f);
	}
	private void filterPop0(Bitmap image, Bitmap tex1, Bitmap tex2)
	{
		// Jumps at 63/64, 127/128 and 191/192 put every brightness on one of four levels: 0, 85,
		// 170 or 255.
		int[] c = curve(0, 0, 63, 0, 64, 85, 127, 85, 128, 170, 191, 170, 192, 255, 255, 255);
		applyFilter(image, saturation(1.6f), c, c, c, 0, tex1, tex2);
	}
	private void filterVintage0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(0.6f), curve(0, 40, 128, 150, 255, 245), curve(0, 30, 128, 130, 255, 230),
				curve(0, 50, 128, 110, 255, 200), 0.3f, tex);
	}
	// Out of focus: a box blur that grows in from the sharp centre toward the corners
	private void filterBlur0(Bitmap image)
	{
		int w = image.getWidth(), h = image.getHeight();
		// The radius grows with the image; example, 800 x 600 gives 600 / 80 = 7 and a window of
		// 15 pixels.
		int radius = Math.max(1, Math.min(w, h) / 80);
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] blur = pixels;
		for (int pass = 0; pass < 2; ++pass)
		{
			int[] src = blur;
			// Pass 0 blurs along rows and pass 1 along the columns of the first pass's output,
			// making a separable box blur.
			int len = pass == 0 ? w : h, step = pass == 0 ? 1 : w;
			blur = new int[w * h];
			for (int i = 0; i < w * h; ++i)
			{
				int pos = pass == 0 ? i % w : i / w;
				// The window is cut at the image edge and the sum divided by the pixels actually
				// taken, so border pixels aren't darkened.
				int from = Math.max(0, pos - radius), to = Math.min(len - 1, pos + radius);
				int[] sum = new int[4];
				for (int k = from; k <= to; ++k)
				{
					int c = src[i + (k - pos) * step];
					for (int ch = 0; ch < 4; ++ch)
						sum[ch] += (c >>> (ch * 8)) & 0xff;
				}
				for (int ch = 0; ch < 4; ++ch)
					blur[i] |= (sum[ch] / (to - from + 1)) << (ch * 8);
			}
		}
		for (int i = 0; i < w * h; ++i)
		{
			// The blur weight a is 0 at the centre and reaches 255 where edge is 0.5, about the
			// middle of each side.
			int a = (int)(255 * Math.min(1f, 2 * edge(i % w, i / w, w, h)));
			int c = 0;
			for (int ch = 0; ch < 4; ++ch)
				c |= ((((pixels[i] >>> (ch * 8)) & 0xff) * (255 - a) + ((blur[i] >>> (ch * 8)) & 0xff) * a + 127) / 255) << (ch * 8);
			pixels[i] = c;
		}
		image.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	// Colour burn of the image with a lightened copy of itself
	private void filterColorBurn0(Bitmap image)
	{
		int[] c = new int[256];
		// Burning a value b with its lightened copy (b + 255) / 2 gives 255 - 510(255 - b)/(b +
		// 255); example, 128 gives 255 - 169 = 86, and anything at or below 85 gives 0.
		for (int i = 0; i < 256; ++i)
			c[i] = Math.max(0, 255 - 510 * (255 - i) / (i + 255));
		applyFilter(image, saturation(1.2f), c, c, c, 0);
	}
	// Poster of four inks by brightness: navy, red, light blue, cream
	private void filterPropaganda0(Bitmap image)
	{
		// Grey first, then each channel takes one constant per quarter of brightness: 0-63,
		// 64-127, 128-191, 192-255.
		applyFilter(image, saturation(0), curve(0, 0, 63, 0, 64, 215, 127, 215, 128, 112, 191, 112, 192, 252, 255, 252),
				curve(0, 48, 63, 48, 64, 26, 127, 26, 128, 150, 191, 150, 192, 228, 255, 228),
				curve(0, 80, 63, 80, 64, 33, 127, 33, 128, 160, 191, 160, 192, 168, 255, 168), 0);
	}
	
	private void filterTangerine0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(1.1f), curve(0, 20, 128, 170, 255, 255), curve(0, 10, 128, 130, 255, 240),
				curve(0, 0, 128, 90, 255, 200), 0, tex);
	}
	private void filterNouvelle0(Bitmap image, Bitmap tex)
	{
		int[] c = curve(0, 0, 64, 30, 192, 225, 255, 255);
		applyFilter(image, saturation(0), c, c, c, 0.4f, tex);
	}
	private void filterEngagement0(Bitmap image, Bitmap tex1, Bitmap tex2)
	{
		applyFilter(image, saturation(0.8f), curve(0, 30, 128, 165, 255, 255), curve(0, 20, 128, 140, 255, 240),
				curve(0, 30, 128, 145, 255, 240), 0, tex1, tex2);
	}
	private void filterDecadence0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(0.5f), curve(0, 10, 128, 110, 255, 230), curve(0, 20, 128, 120, 255, 220),
				curve(0, 30, 128, 130, 255, 235), 0.5f, tex);
	}
	// Bleach bypass: little colour, hard contrast, a cold cast
	private void filterRefugee0(Bitmap image)
	{
		int[] c = curve(0, 0, 64, 32, 192, 230, 255, 255);
		applyFilter(image, saturation(0.3f), c, c, curve(0, 10, 64, 45, 192, 230, 255, 255), 0.3f);
	}
	private void filterScifipunk0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(1.3f), curve(0, 0, 128, 100, 255, 255), curve(0, 30, 128, 140, 255, 200),
				curve(0, 60, 128, 160, 255, 255), 0, tex);
	}
	private void filterWoodStock0(Bitmap image, Bitmap tex)
	{
		applyFilter(image, saturation(1.3f), curve(0, 40, 128, 170, 255, 255), curve(0, 0, 128, 110, 255, 230),
				curve(0, 50, 128, 100, 255, 160), 0.2f, tex);
	}
	
	// Grey tones running from black through the colour (r, g, b) to white
	private void filterScale(Bitmap image, int r, int g, int b)
	{
		// Example: a mid grey of 128 becomes exactly (r, g, b), since each curve passes through
		// that colour at 128.
		applyFilter(image, saturation(0), curve(0, 0, 128, r, 255, 255), curve(0, 0, 128, g, 255, 255), curve(0, 0, 128, b, 255, 255), 0);
	}
	
	// Passes each pixel through the colour matrix m (rows r, g, b of weights of r, g, b and an offset) and the tone
	// curves of r, g and b, darkens it toward the corners by vignette, then lays each texture over it by its alpha
	private void applyFilter(Bitmap image, float[] m, int[] r, int[] g, int[] b, float vignette, Bitmap... textures)
	{
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		// Textures are stretched to the image size first.
		int[][] tex = new int[textures.length][w * h];
		for (int t = 0; t < textures.length; ++t)
		{
			Bitmap scaled = Bitmap.createScaledBitmap(textures[t], w, h, true);
			scaled.getPixels(tex[t], 0, w, 0, 0, w, h);
			// createScaledBitmap can return the source itself when sizes already match, so only a
			// new copy is recycled and the caller's texture is left to the caller.
			if (scaled != textures[t])
				scaled.recycle();
		}
		int[][] curves = { r, g, b };
		for (int i = 0; i < w * h; ++i)
		{
			// cr, cg and cb are read once, so each output channel uses the original values even
			// after c is rewritten.
			int c = pixels[i], cr = (c >> 16) & 0xff, cg = (c >> 8) & 0xff, cb = c & 0xff;
			// f is 1 at the centre and 1 - vignette at the corners; example, vignette 0.6 turns a
			// corner tone of 200 into 80.
			float f = 1 - vignette * edge(i % w, i / w, w, h);
			for (int k = 0; k < 3; ++k)
			{
				float v = m[k * 4] * cr + m[k * 4 + 1] * cg + m[k * 4 + 2] * cb + m[k * 4 + 3];
				// The matrix result is rounded and clamped to 0..255 before the curve lookup.
				int shift = 16 - 8 * k, tone = curves[k][v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5f)];
				c = (c & ~(0xff << shift)) | ((int)(tone * f + 0.5f) << shift);
			}
			for (int[] t : tex)
			{
				// Each texture pixel's alpha weights it over the colour, textures in order; only
				// red, green and blue change, so the pixel keeps its alpha. Alpha 0 leaves the
				// pixel, 255 replaces it.
				int a = t[i] >>> 24;
				for (int shift = 0; shift < 24; shift += 8)
				{
					int v = (((c >> shift) & 0xff) * (255 - a) + ((t[i] >> shift) & 0xff) * a + 127) / 255;
					c = (c & ~(0xff << shift)) | (v << shift);
				}
			}
			pixels[i] = c;
		}
		image.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	// Colour matrix keeping s of each pixel's colour (0 grey, 1 as it is, above 1 more vivid)
	private static float[] saturation(float s)
	{
		float[] m = new float[12];
		for (int k = 0; k < 3; ++k)
		{
			// Each row starts as luma weights scaled by 1 - s; index k * 5 is row k, column k,
			// which then gains s. Example: s 0 gives every row 0.299, 0.587, 0.114, so all
			// channels equal the grey; s 1 gives the identity.
			m[k * 4] = 0.299f * (1 - s);
			m[k * 4 + 1] = 0.587f * (1 - s);
			m[k * 4 + 2] = 0.114f * (1 - s);
			m[k * 5] += s;
		}
		return m;
	}
	
	// Tone curve through the points x0, y0, x1, y1, ... (x from 0 rising to 255), straight between them
	private static int[] curve(int... p)
	{
		int[] lut = new int[256];
		// Each pair of consecutive points fills the table from the first x to the second by
		// integer interpolation, and entries outside the first and last x stay 0. Example:
		// curve(0, 0, 64, 48, 192, 208, 255, 255) at 128 gives 48 + 160 * 64 / 128 = 128.
		for (int i = 2; i < p.length; i += 2)
			for (int x = p[i - 2]; x <= p[i]; ++x)
				lut[x] = p[i - 1] + (p[i + 1] - p[i - 1]) * (x - p[i - 2]) / Math.max(1, p[i] - p[i - 2]);
		return lut;
	}
	
	// Squared distance of (x, y) from the centre of a w x h image: 0 at the centre, 1 at the corners
	private static float edge(int x, int y, int w, int h)
	{
		// Pixel centres are used and each axis is normalised to -0.5..0.5, so the corners give
		// 2(0.25 + 0.25) = 1.
		float dx = (x + 0.5f) / w - 0.5f, dy = (y + 0.5f) / h - 0.5f;
		return 2 * (dx * dx + dy * dy);
	}
	
	
	public void setBackupImage(Bitmap image, E_CCCORE_BACKUP a_eBackupType)
	{
		// Slot index; the three backup methods map the enum constants to 0, 1 and 2 the same way.
		int nBackupType = 0;
		switch (a_eBackupType)
		{
		case E_CCCORE_BACKUP_FILTER:
			nBackupType = 0;
			break;
		case E_CCCORE_BACKUP_ORIGINAL:
			nBackupType = 1;
			break;
		case E_CCCORE_BACKUP_ADJUST:
			nBackupType = 2;
			break;	
		}
		setBackupImage0(image, nBackupType);
	}
	
	/**
	 * Returns 1 if the slot is empty, 0 after copying the backup into image at the top left; image
	 * must be at least the backup's size.
	 */
	public int	getBackupImage(Bitmap image,  E_CCCORE_BACKUP a_eBackupType)
	{
		int nBackupType = 0;
		switch (a_eBackupType)
		{
		case E_CCCORE_BACKUP_FILTER:
			nBackupType = 0;
			break;
		case E_CCCORE_BACKUP_ORIGINAL:
			nBackupType = 1;
			break;
		case E_CCCORE_BACKUP_ADJUST:
			nBackupType = 2;
			break;	
		}
		
		return getBackupImage0(image, nBackupType);
	}
	
	/**
	 * An empty slot gives 0 x 0.
	 */
	public Point	getBackupSize(E_CCCORE_BACKUP a_eBackupType)
	{
		int nBackupType = 0;
		switch (a_eBackupType)
		{
		case E_CCCORE_BACKUP_FILTER:
			nBackupType = 0;
			break;
		case E_CCCORE_BACKUP_ORIGINAL:
			nBackupType = 1;
			break;
		case E_CCCORE_BACKUP_ADJUST:
			nBackupType = 2;
			break;	
		}
		
		Point pt = new Point(getBackupWidth0(nBackupType), getBackupHeight0(nBackupType));
		return pt;
	}
	
	/**
	 * Rotations and flips act only on the adjust slot, 2.
	 */
	public void	rotateRight()
	{
		rotateCW0(2);
	}
	
	public void	rotateLeft()
	{
		rotateCCW0(2);
	}
	
	public void	flipH()
	{
		flipXAxis0(2);
	}
	
	public void	flipV()
	{
		flipYAxis0(2);
	}
	
	private void	setBackupImage0(Bitmap image, int a_eBackupType)
	{
		// The copy is an immutable ARGB_8888 bitmap, so later changes to the caller's bitmap don't
		// reach the backup; null empties the slot.
		_arrBackups[a_eBackupType] = image == null ? null : image.copy(Bitmap.Config.ARGB_8888, false);
	}
	private int	getBackupImage0(Bitmap image, int a_eBackupType)
	{
		Bitmap backup = _arrBackups[a_eBackupType];
		if (backup == null)
			return 1;
		int w = backup.getWidth(), h = backup.getHeight();
		int[] pixels = new int[w * h];
		backup.getPixels(pixels, 0, w, 0, 0, w, h);
		image.setPixels(pixels, 0, w, 0, 0, w, h);
		return 0;
	}
	private int	getBackupWidth0(int a_eBackupType)
	{
		return _arrBackups[a_eBackupType] == null ? 0 : _arrBackups[a_eBackupType].getWidth();
	}
	private int	getBackupHeight0(int a_eBackupType)
	{
		return _arrBackups[a_eBackupType] == null ? 0 : _arrBackups[a_eBackupType].getHeight();
	}
	
	private void	rotateCW0(int a_eBackupType)
	{
		Matrix m = new Matrix();
		m.setRotate(90);
		transformBackup(a_eBackupType, m);
	}
	private void	rotateCCW0(int a_eBackupType)
	{
		Matrix m = new Matrix();
		m.setRotate(-90);
		transformBackup(a_eBackupType, m);
	}
	// mirrored top to bottom
	private void	flipXAxis0(int a_eBackupType)
	{
		Matrix m = new Matrix();
		m.setScale(1, -1);
		transformBackup(a_eBackupType, m);
	}
	// mirrored left to right
	private void	flipYAxis0(int a_eBackupType)
	{
		Matrix m = new Matrix();
		m.setScale(-1, 1);
		transformBackup(a_eBackupType, m);
	}
	private void	transformBackup(int a_eBackupType, Matrix m)
	{
		Bitmap backup = _arrBackups[a_eBackupType];
		if (backup != null)
			_arrBackups[a_eBackupType] = Bitmap.createBitmap(backup, 0, 0, backup.getWidth(), backup.getHeight(), m, false);
	}
}
