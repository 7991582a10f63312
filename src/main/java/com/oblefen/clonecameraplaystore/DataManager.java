/*
 * Holds the clone-camera session state for the whole process as one eagerly created instance,
 * together with the persisted user settings and screen metrics. Callers must run initPreference
 * before using any setter, because each setter writes through the SharedPreferences it opens.
 * Captured frames go through saveDataInMemory into the native core, which advances the image count
 * and marks a slot as arrived. The result, overlay and preview bitmaps are then read back from
 * that core. clearMemory resets the count, the mask paths and the core so that a new session can
 * start.
 */
package com.oblefen.clonecameraplaystore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Groups the session data, the per-image status list, the mask paths and the settings behind a
 * single shared instance.
 */
@SuppressLint("WorldReadableFiles")
public class DataManager {
	public static final int MAX_PHOTO = 4;
	public static final int IN_SAMPLE_SIZE = 8;

	private static final String TAG = "CloneCam_DataManager";	
	static final String PREF_IS_GUIDE_ON = "PREF_IS_GUIDE_ON";	
	static final String PREF_IS_GRID_ON = "PREF_IS_GRID_ON";	
	static final String PREF_IS_SOUND_ON = "PREF_IS_SOUND_ON";
	static final String PREF_IS_OPTMZ_ON = "PREF_IS_OPT_ON";
	static final String PREF_IS_UNLOCKED_TUTORIAL = "PREF_IS_UNLOCKED_TUTORIAL";
	static final String PREF_IS_ADS_REMOVED = "PREF_IS_ADS_REMOVED";
	
	public static ArrayList<FontItem> _fontItems;
	public static float 			    scaleFactor = 1.0f;

	private static float			 	_fWinWidth;
	private static float			 	_fWinHeight;	
	/**
	 * Built in the static initializer, so sharedManager normally returns this object and its null
	 * check only logs.
	 */
	private static DataManager 			_pData = new DataManager();
	
	public 	static EdittingImageView    _edittingImage   = null;
	public 	static ResultActivity    	_resultActivity   = null;
	public  static float				_curRotation     = 0.0f;
	public  static boolean 				_flip_v   = false;
	public  static boolean 				_flip_h   = false;
	
	
	private ArrayList<Integer> 		    _pArrImgStatus;
	private Bitmap						_resultImage;
	public  int 						_numImages = 0;
	private int 						_nCurImageIdx = 0;
	/**
	 * Outer index is the photo slot, fixed at MAX_PHOTO entries. Each slot holds a list of
	 * strokes, and each stroke is a list of points.
	 */
	private ArrayList<ArrayList<ArrayList<PointF>>> 	_arrMaskPoints;
	
	//management value
	private boolean						_bIsGuideOn = true,
										_bIsGridOn = true,
										_bIsSoundOn = true,
										_bIsOptimizedResolution = true,
										_bIsUnlockedTutorial = false,
										_bIsAdsRemoved = false;	
	
	private SharedPreferences           _sharedPref = null;

	
	//external need 
	public boolean						_bIsTakenFrontCamera;
	
	//core processor
	public PVCCCore cccore = new PVCCCore();
	
	
	/*************************************************************************
	  *** Constructor / initManager 
	  ***
	  *************************************************************************/
	private DataManager(){
		super();
		
		initManager();
	}
	
	public static DataManager sharedManager(){
		if (_pData == null) {
			Log.i(TAG, "DataManager is not initialized");
		}
		return _pData;
	}
	
	/**
	 * Sizes both per-slot lists to MAX_PHOTO (four entries each, matching the four explicit status
	 * inserts) so that index-based access never grows them.
	 */
	private void initManager(){
		_bIsTakenFrontCamera = false;
		_pArrImgStatus = new ArrayList<Integer>();
		_arrMaskPoints = new ArrayList<ArrayList<ArrayList<PointF>>>();
		for (int i=0; i<MAX_PHOTO; i++) {
			ArrayList<ArrayList<PointF>> arrCovertPoints = new ArrayList<ArrayList<PointF>>();
			_arrMaskPoints.add(arrCovertPoints);
		}
		
		_pArrImgStatus.add(0, new Integer(ENUMER.IMAGE_STATUS_BLANK));
		_pArrImgStatus.add(1, new Integer(ENUMER.IMAGE_STATUS_BLANK));
		_pArrImgStatus.add(2, new Integer(ENUMER.IMAGE_STATUS_BLANK));
		_pArrImgStatus.add(3, new Integer(ENUMER.IMAGE_STATUS_BLANK));
		
		LoadAllSystemFonts();
	}
		
	/**
	 * Replaces the field defaults with stored values. Grid falls back to false here even though
	 * the field starts true.
	 */
	public void initPreference(Context a_Context){
		_sharedPref = a_Context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		_bIsGridOn = _sharedPref.getBoolean(PREF_IS_GRID_ON, false);	
		_bIsSoundOn = _sharedPref.getBoolean(PREF_IS_SOUND_ON, true);
		_bIsGuideOn = _sharedPref.getBoolean(PREF_IS_GUIDE_ON, true);
		_bIsOptimizedResolution = _sharedPref.getBoolean(PREF_IS_OPTMZ_ON, true);
		_bIsUnlockedTutorial = _sharedPref.getBoolean(PREF_IS_UNLOCKED_TUTORIAL, false);
		_bIsAdsRemoved =_sharedPref.getBoolean(PREF_IS_ADS_REMOVED, false);
		
		// Screen height relative to an 800-pixel baseline, so a 1600-pixel-tall display gives 2.0.
		scaleFactor = a_Context.getResources().getDisplayMetrics().heightPixels / 800.0f;
	}
	
	public void setGridOn(boolean a_bEnable){
    	Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_GRID_ON,a_bEnable);
        _bIsGridOn = a_bEnable;
        ed.commit();
	}
	public boolean isGridOn(){
		return _bIsGridOn;
	}
	public void setSoundOn(boolean a_bEnable){
		Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_SOUND_ON,a_bEnable);
        _bIsSoundOn = a_bEnable;
        ed.commit();
	}
	public boolean isSoundOn(){
		return _bIsSoundOn;
	}
	public void setGuideOn(boolean a_bEnable){
		Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_GUIDE_ON,a_bEnable);
        _bIsGuideOn = a_bEnable;
        ed.commit();
	}
	public boolean isGuideOn(){
		return _bIsGuideOn;
	}
	public void setOptmzResolution(boolean a_bEnable){
		Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_OPTMZ_ON,a_bEnable);
        _bIsOptimizedResolution = a_bEnable;
        ed.commit();
	}
	public boolean isOptmzResolution(){
		return _bIsOptimizedResolution;
	}
	
	public void setUnlockTutorial(boolean unlock){
		Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_UNLOCKED_TUTORIAL,unlock);
        _bIsUnlockedTutorial = unlock;
        ed.commit();
	}
	
	public boolean isUnlockedTutorial(){
		return _bIsUnlockedTutorial;
	}	
	
	public void setRemoveAds(boolean remove){
		Editor ed = _sharedPref.edit();
        ed.putBoolean(PREF_IS_ADS_REMOVED,remove);
        _bIsAdsRemoved = remove;
        ed.commit();
	}
	
	public boolean isAdsRemoved(){
		return _bIsAdsRemoved;
	}
	
	
	/*************************************************************************
	  *** Methods for global value 
	  ***
	  *************************************************************************/
	public void clearMemory(){
		Log.d("CloneCam_DataManager","clearMemory()");
		_bIsTakenFrontCamera = false;
		for (int i=0; i<_arrMaskPoints.size(); i++) {
			_arrMaskPoints.get(i).clear();
		}
		_numImages = 0;
		cccore.resetAll();
		if (_resultImage != null) {
			_resultImage.recycle();
			_resultImage = null;
		}
	}
	
	public void saveDataInMemory(byte[] data) {
		//save image in memory
		int preview_width, preview_height;
		// The optimized setting selects the smaller 600x800 capture size, and the other setting
		// selects 960x1280.
		if(_bIsOptimizedResolution){
			preview_width=600;
			preview_height=800;
		}else{
			preview_width=960;
			preview_height=1280;
		}
		
		int val = cccore.saveRawData(data, preview_width, preview_height);
		// A zero return counts as success. The count rises first and the new last slot is marked,
		// so the first photo moves the count from 0 to 1 and sets slot 0.
		if (val == 0) {
			_numImages++;
			_pArrImgStatus.set(_numImages-1, new Integer(ENUMER.IMAGE_STATUS_ARRIVE));
		}
		Log.i(TAG, "save data in memory");
	}
	
	/**
	 * Returns -1 for any index at or beyond the number of saved images.
	 */
	public int getImageStatus(int a_nIdx){
		int nRet = -1;
		if (a_nIdx < _numImages) {
			Integer pRet = _pArrImgStatus.get(a_nIdx);
			nRet = pRet.intValue();
		}
		return nRet;
	}
	
	public int changeImageStatus(int a_nIdx, int a_nState){
		if (a_nIdx < _numImages) {
			_pArrImgStatus.set(a_nIdx, new Integer(a_nState));
		}		
		return -1;
	}
	
	public int savedCount(){
		return _numImages;
	}
	
	/**
	 * The previous result bitmap is recycled before a new one is allocated at the core's
	 * dimensions. The manager keeps ownership, so the bitmap returned here is invalidated by the
	 * next call or by clearMemory.
	 */
	public Bitmap getResultImage(){
		clearResultImage();
		int width = cccore.getImageWidth();
		int height = cccore.getImageHeight();
		_resultImage = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		cccore.loadResult(_resultImage);
		return _resultImage;
	}
	
	public void clearResultImage(){
		if(_resultImage != null){
			_resultImage.recycle();
			_resultImage = null;
		}
	}
	
	public Bitmap getOverlayImage(){
		if (_numImages < 1) {			
			return null;
		}
		
		int width = cccore.getImageWidth();
		int height = cccore.getImageHeight();
		// Swaps the dimensions so that the overlay is always portrait.
		if (width > height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		// Width is 80% of the window, and height keeps the aspect ratio. For example, a core image
		// of 800x600 becomes 600x800; with a 480-pixel window this gives 384 by 384*800/600 = 512.
		// The bitmap is not stored, so the caller owns it.
		int resizeW = (int)(0.8 * DataManager.sharedManager().winWidth());
		int resizeH = resizeW * height / width;
		Bitmap ret = Bitmap.createBitmap(resizeW, resizeH, Config.ARGB_8888);
		cccore.loadOverlay(ret);
		Log.i(TAG, "Loaded overlay size("+resizeW+","+resizeH+")");		
		return ret;
	}
	
	public void makeBitmapResized(){
		//make resized preview image
		int resizeW, resizeH;
		
		resizeW = (int)DataManager.sharedManager().winWidth();
		resizeH = (int)DataManager.sharedManager().winHeight();
		// Caps the preview width at 480 and scales the height in proportion, so a 720x1280 window
		// gives 480x853 after integer division.
		if (resizeW> 480) {
			resizeH = resizeH * 480 / resizeW;
			resizeW = 480;	
		}		
		Log.d(TAG, "resize size(" + resizeW + "," + resizeH + ")");
		cccore.resizeImage(resizeW, resizeH);		
		
		// These values are read back only for the log.
		resizeW = cccore.getPreviewWidth();
		resizeH = cccore.getPreviewHeight();
		Log.d(TAG, "resized size(" + resizeW + "," + resizeH + ")");
	}
	
	public void doProcess(){
		cccore.doProcess();
	}
	
	
	/*************************************************************************
	  *** Methods for Screen or Window 
	  ***
	  *************************************************************************/
	public static float winWidth() {
		return _fWinWidth;
	}
	public static void setWinWidth(float a_fWinWidth) {
		DataManager._fWinWidth = a_fWinWidth;
	}
	public static float winHeight() {
		return _fWinHeight;
	}
	public static void setWinHeight(float a_fWinHeight) {
		DataManager._fWinHeight = a_fWinHeight;
	}
	
	/*************************************************************************
	  *** array values 
	  ***
	  *************************************************************************/
	public void addMaskPointAt(int idx, ArrayList<PointF> pts){
		// Indexes beyond the slot list are ignored without error.
		if (idx <= _arrMaskPoints.size()-1) {
			_arrMaskPoints.get(idx).add(pts);
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect the stored paths. Returns null
	 * when the index is past the last slot.
	 */
	public  ArrayList<ArrayList<PointF>> getMaskPath(int idx) {			
		if (idx > _arrMaskPoints.size()-1) {
			return null;
		}
		return _arrMaskPoints.get(idx);		
	}
	
	public int getCurImgIdx(){
		return _nCurImageIdx;
	}
	public void setCurImgIdx(int idx){
		_nCurImageIdx = idx;
	}
	
	public class FontItem
	{
		public String _name = null;
		public Typeface _type = Typeface.DEFAULT;
	}
	
	private void LoadAllSystemFonts()
	{	
		// The list is static, so the font scan runs only once per process even if the manager were
		// rebuilt.
		if (_fontItems == null)
		{
			_fontItems = new ArrayList<FontItem>();		
	    	File fontDir = new File("/system/fonts/");
	    	String fontSuffix = ".ttf";
	    	for(File font : fontDir.listFiles())
	    	{
	    	    String fontName = font.getName();
	    	    if(fontName.endsWith(fontSuffix))
	    	    {
	    	    	try {
						FontItem oItem = new FontItem();
						// Strips the suffix from the file name, so "Sans.ttf" becomes "Sans".
						oItem._name = fontName.subSequence(0, fontName.lastIndexOf(fontSuffix)).toString();
						Typeface typeface = Typeface.createFromFile(font);
						oItem._type = typeface;
						_fontItems.add(oItem);
					} catch (Exception e) {
					}
	    	    }
	    	}
		}
	}
	
	/**
	 * Walks the view tree depth-first and clears each background drawable's callback so that
	 * drawables stop referring to their views. Children are handled before their group is emptied.
	 */
	public static void unBindResources(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }

	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unBindResources(((ViewGroup) view).getChildAt(i));
	        }
	        try {
	            ((ViewGroup) view).removeAllViews();
	        } catch (UnsupportedOperationException e) {
	            //AdapterViews, ListViews and potentially other ViewGroups don't 
	            //support the removeAllViews operation
	        } 
	    }
	}
	
	/**
	 * Converts using the display density, so 10 dp on a density-2.0 screen gives 20 px.
	 */
	public static float dpToPx(float dip, Resources viewResource) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, viewResource.getDisplayMetrics());
	} 
}
