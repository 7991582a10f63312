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
	
	public enum E_CCCORE_BACKUP {
		E_CCCORE_BACKUP_FILTER,
		E_CCCORE_BACKUP_ORIGINAL,
		E_CCCORE_BACKUP_ADJUST
	}
	
	private Context context = null;
	
	public void setAppContext(Context c) 
	{
		context  = c;
	}
	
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
	public void drawMaskAndLine(Bitmap mask, int step, RectF bound)
	{
		drawMaskAndLine0(mask, step, (int)bound.left, (int)bound.top, (int)bound.right, (int)bound.bottom);
	}
	
	public void clearMask(int step)
	{
		clearMask0(step);
	}
	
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
	
	public int saveRawData(byte[] data, int width, int maxsize)
	{
		return saveRawData0(data, width, maxsize);
	}
	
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
	private static final int MASK_COLOR = 0xFFFF3030;
	
	private int			_nFacing = 0;
	private int			_nShots = 0;
	private Bitmap[]	_arrShots = new Bitmap[MAX_SHOT];
	private Bitmap[]	_arrPreviews = new Bitmap[MAX_SHOT];
	private byte[][]	_arrMasks = new byte[MAX_SHOT][];
	private byte[][]	_arrStrokes = new byte[MAX_SHOT][];
	private int			_nPreviewWidth = 0;
	private int			_nPreviewHeight = 0;
	private int[]		_arrResult = null;
	private Bitmap[]	_arrBackups = new Bitmap[3];
	
	// marks every stroke pixel within width/2 of the segment
	private void drawTransparentLine0(int step, long x1, long y1, long x2, long y2, float width)
	{
		byte[] stroke = _arrStrokes[step];
		int w = _nPreviewWidth;
		float r = width / 2;
		float dx = x2 - x1, dy = y2 - y1;
		float len2 = dx * dx + dy * dy;
		int left = Math.max(0, (int)Math.floor(Math.min(x1, x2) - r));
		int right = Math.min(w - 1, (int)Math.ceil(Math.max(x1, x2) + r));
		int top = Math.max(0, (int)Math.floor(Math.min(y1, y2) - r));
		int bottom = Math.min(_nPreviewHeight - 1, (int)Math.ceil(Math.max(y1, y2) + r));
		for (int y = top; y <= bottom; y++)
		{
			for (int x = left; x <= right; x++)
			{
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
		boolean[] outside = new boolean[size];
		int[] stack = new int[size];
		int n = 0;
		for (int i = 0; i < size; i++)
		{
			int x = i % w;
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
		for (int i = 0; i < size; i++)
		{
			if (!outside[i])
				stroke[i] = 1;
		}
	}
	private native void fillClosedLoop1(byte[] data, int width, int height);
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
		r = Math.min(Math.min(w, mask.getWidth()), r);
		b = Math.min(Math.min(_nPreviewHeight, mask.getHeight()), b);
		if (r <= l || b <= t)
			return;
		
		int bw = r - l, bh = b - t;
		int[] pixels = new int[bw * bh];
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
					pixels[y * bw + x] = 0xFF000000 | (((p & 0xFEFEFE) >> 1) + ((MASK_COLOR & 0xFEFEFE) >> 1));
				}
			}
		}
		mask.setPixels(pixels, 0, bw, l, t, bw, bh);
	}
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
	private int getMaskWidth0()
	{
		return _nPreviewWidth;
	}
	private int getMaskHeight0()
	{
		return _nPreviewHeight;
	}
	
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
		if (_nShots >= MAX_SHOT)
			return 1;
		Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (raw == null)
			return 2;
		
		Matrix m = new Matrix();
		if (raw.getWidth() > raw.getHeight())
			m.postRotate(_nFacing == 1 ? 270 : 90);
		if (_nFacing == 1)
			m.postScale(-1, 1);
		Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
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
		float scale = Math.min((float)bwidth / iw, (float)bheight / ih);
		_nPreviewWidth = (int)(iw * scale);
		_nPreviewHeight = (int)(ih * scale);
		for (int i = 0; i < _nShots; i++)
		{
			_arrPreviews[i] = Bitmap.createScaledBitmap(_arrShots[i], _nPreviewWidth, _nPreviewHeight, true);
			_arrMasks[i] = new byte[_nPreviewWidth * _nPreviewHeight];
			_arrStrokes[i] = new byte[_nPreviewWidth * _nPreviewHeight];
		}
	}
	private void loadOverlay0(Bitmap image)
	{
		drawScaled(_arrShots[0], image);
	}
	private void loadResult0(Bitmap image)
	{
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
		_arrShots[0].getPixels(result, 0, iw, 0, 0, iw, ih);
		for (int i = 1; i < _nShots; i++)
		{
			byte[] mask = _arrMasks[i];
			_arrShots[i].getPixels(shot, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++)
			{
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
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
	}
	
	private Bitmap loadTexture(String filename, boolean thumb)
	{
		String file = new String ();
		Bitmap loadImg = null;
		
		file += thumb ? "filter/thumb/" : "filter/";
		file += filename;
		
		try 
		{
			AssetManager am = context.getAssets();
			InputStream is = am.open(file);
			loadImg = BitmapFactory.decodeStream(is);
		} 
		catch ( IOException e ) 
		{
			Log.e("TAG", "loadTexture : Cannot read texture (" + file + ")");
		}
		
		return loadImg;
	}
	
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
		Bitmap text = loadTexture("filter_lomo.png", thumb);
		filterLomo0(image, text);
		text.recycle();
		return image;
	}
	public Bitmap filterVintage(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_lomo.png", thumb);
		filterVintage0(image, text);
		text.recycle();
		return image;
	}
	public Bitmap filterCrossProcess(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_crossprocess_t1.png", thumb);
		filterCrossProcess0(image, text);
		text.recycle();
		return image;
	}
	
	public Bitmap filterHipster(Bitmap image, boolean thumb)
	{
		Bitmap text1 = loadTexture("filter_hipster_t1.png", thumb);
		Bitmap text2 = loadTexture("filter_hipster_t2.png", thumb);
		filterHipster0(image, text1, text2);
		text1.recycle();
		text2.recycle();
		return image;
	}
	public Bitmap filterTangerine(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_tangerine_t1.png", thumb);
		filterTangerine0(image, text);
		text.recycle();
		return image;
	}
	public Bitmap filterMemory(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_memory_t1.png", thumb);
		filterMemory0(image, text);
		text.recycle();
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
		Bitmap text1 = loadTexture("filter_pop_t1.png", thumb);
		Bitmap text2 = loadTexture("filter_pop_t2.png", thumb);	
		filterPop0(image, text1, text2);
		text1.recycle();
		text2.recycle();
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
		Bitmap text = loadTexture("filter_legacy.png", thumb);
		filterNouvelle0(image, text);
		text.recycle();
		return image;
	}
	public Bitmap filterEngagement(Bitmap image, boolean thumb)
	{
		Bitmap text1 = loadTexture("filter_tone1.png", thumb);
		Bitmap text2 = loadTexture("filter_tone2.png", thumb);
		filterEngagement0(image, text1, text2);
		text1.recycle();
		text2.recycle();
		return image;
	}
	public Bitmap filterDecadence(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_decadence.png", thumb);
		filterDecadence0(image, text);
		text.recycle();
		return image;
	}
	public Bitmap filterRefugee(Bitmap image, boolean thumb)
	{
		filterRefugee0(image);
		return image;
	}
	public Bitmap filterScifipunk(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_sharbet.png", thumb);
		filterScifipunk0(image, text);
		text.recycle();
		
		return image;
	}
	public Bitmap filterWoodStock(Bitmap image, boolean thumb)
	{
		Bitmap text = loadTexture("filter_sunset.png", thumb);
		filterWoodStock0(image, text);
		text.recycle();
		return image;
	}
	
	private native void filterBlack0(Bitmap image);
	private native void filterGray0(Bitmap image);
	private native void filterBlacknWhite0(Bitmap image);
	private native void filterOrange0(Bitmap image);
	private native void filterCyan0(Bitmap image);
	private native void filterWhite0(Bitmap image);
	private native void filterGreen0(Bitmap image);
	private native void filterPurple0(Bitmap image);
	private native void filterYellow0(Bitmap image);
	private native void filterBlue0(Bitmap image);
	private native void filterRed0(Bitmap image);
	private native void filterSepia0(Bitmap image);
	private native void filterHipster0(Bitmap image, Bitmap tex1, Bitmap tex2);
	private native void filterCrossProcess0(Bitmap image, Bitmap tex);
	private native void filterMemory0(Bitmap image, Bitmap tex);
	private native void filterNeon0(Bitmap image);
	private native void filterLomo0(Bitmap image, Bitmap tex);
	private native void filterAncient0(Bitmap image);
	private native void filterPop0(Bitmap image, Bitmap tex1, Bitmap tex2);
	private native void filterVintage0(Bitmap image, Bitmap tex);
	private native void filterBlur0(Bitmap image);
	private native void filterColorBurn0(Bitmap image);
	private native void filterPropaganda0(Bitmap image);
	
	private native void filterTangerine0(Bitmap image, Bitmap tex);
	private native void filterNouvelle0(Bitmap image, Bitmap tex);
	private native void filterEngagement0(Bitmap image, Bitmap tex1, Bitmap tex2);
	private native void filterDecadence0(Bitmap image, Bitmap tex);
	private native void filterRefugee0(Bitmap image);
	private native void filterScifipunk0(Bitmap image, Bitmap tex);
	private native void filterWoodStock0(Bitmap image, Bitmap tex);
	
	
	public void setBackupImage(Bitmap image, E_CCCORE_BACKUP a_eBackupType)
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
		setBackupImage0(image, nBackupType);
	}
	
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
