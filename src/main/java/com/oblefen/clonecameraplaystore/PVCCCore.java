package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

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
	private native void drawTransparentLine0(int step, long x1, long y1, long x2, long y2, float width);
	private native void fillClosedLoop0(int step);
	private native void fillClosedLoop1(byte[] data, int width, int height);
	private native void accumulateMask0(int step);
	private native void drawMaskAndLine0(Bitmap mask, int step, int l, int t, int r, int b);
	private native void clearMask0(int step);
	
	private native void setCameraFacing0(int front);
	private native void setImageSkip0(int skip, int orient);
	private native int getImageWidth0();
	private native int getImageHeight0();
	private native int getPreviewWidth0();
	private native int getPreviewHeight0();
	private native int getMaskWidth0();
	private native int getMaskHeight0();
	
	private native void resetAll0();
	private native int saveRawData0(byte[] data, int width, int maxsize);
	private native void loadThumbnail0(Bitmap image, int skip);
	private native void loadPreview0(Bitmap image, int skip);
	private native void loadPreview1(int[] prev, int size);
	private native void resizeImage0(int bwidth, int bheight);
	private native void loadOverlay0(Bitmap image);
	private native void loadResult0(Bitmap image);
	private native void saveMask0(byte[] mask, int step);
	private native void restoreMask0(byte[] mask, int step);

	private native void doProcess0();
	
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
	
	private native void	setBackupImage0(Bitmap image, int a_eBackupType);
	private native int	getBackupImage0(Bitmap image, int a_eBackupType);
	private native int	getBackupWidth0(int a_eBackupType);
	private native int	getBackupHeight0(int a_eBackupType);
	
	private native void	rotateCW0(int a_eBackupType);
	private native void	rotateCCW0(int a_eBackupType);
	private native void	flipXAxis0(int a_eBackupType);
	private native void	flipYAxis0(int a_eBackupType);
}
