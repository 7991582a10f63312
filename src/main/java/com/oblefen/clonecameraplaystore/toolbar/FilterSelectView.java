/*
 * Shows a popup grid of nine filter previews for the image being edited, drawn from one of three
 * sets (color, retro or special), and applies the filter the user picks. loadImages chooses the
 * set. It crops the shared editing image if it has a crop rectangle, then renders each cell from a
 * centre-cropped thumbnail passed through the matching PVCCCore filter. A click runs
 * makeFilteredImage on the editing bitmap in an AsyncTask, then hides the grid and passes the
 * filter name to the listener. The editing image held in DataManager stays hidden from initialize
 * until dismiss or a finished selection shows it again.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.PVCCCore;
import com.oblefen.clonecameraplaystore.PVIndicator;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.settings.PVSettings;

public class FilterSelectView extends SubPopup
{
	/**
	 * Receives the name of the chosen filter after the background work has finished, called on the
	 * UI thread from onPostExecute.
	 */
	public interface FilterSelectViewListener
	{
		public void onFilterSelected(String a_filterName);
	};
	
	/**
	 * Selects which nine filters loadImages puts into the grid; each constant maps to one load
	 * method.
	 */
	enum E_FILTER_MODE
	{
		E_FILTER_MODE_COLOR,
		E_FILTER_MODE_RETRO,
		E_FILTER_MODE_SPECIAL
	};
		
	/**
	 * Last mode passed to loadImages; it reads as color before any images have been loaded.
	 */
	E_FILTER_MODE 					_eMode = E_FILTER_MODE.E_FILTER_MODE_COLOR;
	FilterSelectViewItem[][]		_viewArray = null;
	/**
	 * Optional; when null, a selection still runs but nobody is notified.
	 */
	FilterSelectViewListener		_listener = null;
	
	/**
	 * Filter engine shared through DataManager; every filter call here goes through it, so
	 * initialize must have run before any load or click.
	 */
	PVCCCore 						helper = null;

	/**
	 * Both constructors inflate the same layout into this view before initialize, because
	 * initialize looks up the nine cells by id inside it.
	 */
	public FilterSelectView(Context context, AttributeSet attrs)
    {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater!=null)
			inflater.inflate(R.layout.filter_select_view, this);
		
		initialize();
	}
	
    /**
     * Code-only constructor with the same steps as the layout one.
     */
    public FilterSelectView(Context context)
    {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater!=null)
			inflater.inflate(R.layout.filter_select_view, this);
		
		initialize();
	} 
	
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setOnFilterSelectViewListener(FilterSelectViewListener a_Listener)
	{
		_listener = a_Listener;
	}
	
	protected void initialize()
	{
		// One listener is shared by all nine cells; the clicked cell is passed on so the handler
		// can read its tag.
		View.OnClickListener ButtonClickListener = new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				onButtonClicked(v);
			}
		};
		
		_viewArray = new FilterSelectViewItem[3][3];
		
		// Cells map in reading order: ids 0 to 2 form row 0, ids 3 to 5 form row 1, and ids 6 to 8
		// form row 2.
		_viewArray[0][0] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view0);
		_viewArray[0][1] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view1);
		_viewArray[0][2] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view2);
		_viewArray[1][0] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view3);
		_viewArray[1][1] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view4);
		_viewArray[1][2] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view5);
		_viewArray[2][0] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view6);
		_viewArray[2][1] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view7);
		_viewArray[2][2] = (FilterSelectViewItem)findViewById(R.id.filter_selected_view8);
		// Hides the editing image while the grid covers it; dismiss and onPostExecute set it
		// visible again.
		DataManager._edittingImage.setVisibility(View.INVISIBLE);
		
		_viewArray[0][0].setOnClickListener(ButtonClickListener);
		_viewArray[0][1].setOnClickListener(ButtonClickListener);
		_viewArray[0][2].setOnClickListener(ButtonClickListener);
		_viewArray[1][0].setOnClickListener(ButtonClickListener);
		_viewArray[1][1].setOnClickListener(ButtonClickListener);
		_viewArray[1][2].setOnClickListener(ButtonClickListener);
		_viewArray[2][0].setOnClickListener(ButtonClickListener);
		_viewArray[2][1].setOnClickListener(ButtonClickListener);
		_viewArray[2][2].setOnClickListener(ButtonClickListener);

		helper = DataManager.sharedManager().cccore;
	}
	
	public E_FILTER_MODE getMode()
	{
		return _eMode;
	}
	
	/**
	 * Stores the mode before loading, so getMode reports the set now shown. A null mode is stored
	 * and then makes the switch throw NullPointerException.
	 */
	public void loadImages(E_FILTER_MODE a_eMode)
	{
		_eMode = a_eMode;
		switch (_eMode)
		{
			case E_FILTER_MODE_COLOR:
				loadColorImage();
				break;
			case E_FILTER_MODE_RETRO:
				loadRetroImage();
				break;
			case E_FILTER_MODE_SPECIAL:
				loadSpecialImage();
				break;
			default:
				break;
		}
	}
	
	// Scales the image to cover a third of the content area, then crops the centre
	private Bitmap makeThumbnail(Bitmap image)
    {
		Rect oRect = DataManager._resultActivity.getContentAreaSize();
		
		int width = (int)(oRect.width()/3f);
		int height = (int)(oRect.height()/3f);
		
		Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		int thumb_width = width;
		int thumb_height = height;

		// Worked example: a 900x1200 content area gives a 300x400 target. For a 1000x500 image,
		// wratio is 0.3 and hratio is 0.8, so the height branch runs. The scaled image is 800x400,
		// with xoffset 250 and yoffset 0.
		float wratio = (float) thumb_width / (float) image.getWidth();
        float hratio = (float) thumb_height / (float) image.getHeight();
        // Taking the larger ratio makes the scaled image at least as large as the target on both
        // sides. The integer division only drops a fraction above a whole target size, so neither
        // offset below goes negative.
        float ratio = Math.max(wratio, hratio);
        
        if(ratio==wratio)
        {
        	thumb_width = width;
        	thumb_height = image.getHeight() * thumb_width / image.getWidth();
        }
        else
        {
        	thumb_height = height;
        	thumb_width = image.getWidth() * thumb_height / image.getHeight();
        }
        
        // Buffer for the target area only, with row stride width; getPixels copies the centred
        // window out of the scaled bitmap and setPixels writes it into the ARGB_8888 thumbnail.
        int[] box = new int[ width * height];
       
        int xoffset = (thumb_width - width)/2;
        int yoffset = (thumb_height - height)/2;

        // false turns off bilinear filtering for the scale.
        Bitmap resized = Bitmap.createScaledBitmap(image, thumb_width, thumb_height, false);
        resized.getPixels(box, 0, width, xoffset, yoffset, width, height);
        
        thumbnail.setPixels(box, 0, width, 0, 0, width, height);
        return thumbnail;
    }
	
	/**
	 * Fills the grid with the nine colour filters. If the editing image has a crop rectangle, a
	 * cropped copy is made first and recycled at the end; the drawable's own bitmap is not
	 * recycled here.
	 */
	public void loadColorImage()
	{
		Bitmap oOriginalBmp = ((BitmapDrawable) DataManager._edittingImage.getDrawable()).getBitmap();
		Bitmap oBmp = oOriginalBmp;
		
		boolean needRecycle = false;
		Rect oCropRect = DataManager._edittingImage.getCropRect();
		if(oCropRect != null)
		{
			oBmp = Bitmap.createBitmap(oOriginalBmp, oCropRect.left, oCropRect.top, oCropRect.width(), oCropRect.height(), null, false);
			needRecycle = true;
		}
		
		// Each cell gets a new thumbnail from makeThumbnail rather than sharing one, so every
		// filter receives its own input bitmap.
		Bitmap thumbnail = makeThumbnail(oBmp);
		_viewArray[0][0].setImage(helper.filterGreen(thumbnail));
		// The names set in the load methods are the strings makeFilteredImage matches, so renaming
		// a cell requires changing both places.
		_viewArray[0][0].setName("Green Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[0][1].setImage(helper.filterYellow(thumbnail));
		_viewArray[0][1].setName("Yellow Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[0][2].setImage(helper.filterPurple(thumbnail));
		_viewArray[0][2].setName("Purple Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][0].setImage(helper.filterCyan(thumbnail));
		_viewArray[1][0].setName("Cyan Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][1].setImage(helper.filterBlue(thumbnail));
		_viewArray[1][1].setName("Blue Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][2].setImage(helper.filterOrange(thumbnail));
		_viewArray[1][2].setName("Orange Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][0].setImage(helper.filterRed(thumbnail));
		_viewArray[2][0].setName("Red Scale");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][1].setImage(helper.filterBlacknWhite(thumbnail));
		_viewArray[2][1].setName("Black&White");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][2].setImage(helper.filterSepia(thumbnail));
		_viewArray[2][2].setName("Sepia");
		
		// Recycles only the crop copy; with no crop rectangle, oBmp is the drawable's own bitmap.
		if(needRecycle)
			oBmp.recycle();
	}
	
	/**
	 * Same steps as loadColorImage with the nine retro filters; these preview calls pass true,
	 * while makeFilteredImage passes false for the same filters.
	 */
	public void loadRetroImage()
	{
		Bitmap oOriginalBmp = ((BitmapDrawable) DataManager._edittingImage.getDrawable()).getBitmap();
		Bitmap oBmp = oOriginalBmp;
		
		boolean needRecycle = false;
		Rect oCropRect = DataManager._edittingImage.getCropRect();
		if(oCropRect != null)
		{
			oBmp = Bitmap.createBitmap(oOriginalBmp, oCropRect.left, oCropRect.top, oCropRect.width(), oCropRect.height(), null, false);
			needRecycle = true;
		}
		
		Bitmap thumbnail = makeThumbnail(oBmp);
		_viewArray[0][0].setImage(helper.filterLomo(thumbnail, true));
		_viewArray[0][0].setName("Lomo");
		
		thumbnail =  makeThumbnail(oBmp);
		_viewArray[0][1].setImage(helper.filterVintage(thumbnail, true));
		_viewArray[0][1].setName("Vintage");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[0][2].setImage(helper.filterBlur(thumbnail, true));
		_viewArray[0][2].setName("Out Focus");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][0].setImage(helper.filterCrossProcess(thumbnail, true));
		_viewArray[1][0].setName("CrossProcess");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][1].setImage(helper.filterHipster(thumbnail, true));
		_viewArray[1][1].setName("Hipster");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][2].setImage(helper.filterTangerine(thumbnail, true));
		_viewArray[1][2].setName("Tangerine");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][0].setImage(helper.filterMemory(thumbnail, true));
		_viewArray[2][0].setName("Memory");
		
		thumbnail =makeThumbnail(oBmp);
		_viewArray[2][1].setImage(helper.filterNeon(thumbnail, true));
		// Display names differ from method names here ("Out Focus" to filterBlur, "Punch Drunk" to
		// filterNeon, "Fat Old Sun" to filterAncient), and makeFilteredImage uses the same
		// pairings.
		_viewArray[2][1].setName("Punch Drunk");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][2].setImage(helper.filterAncient(thumbnail, true));
		_viewArray[2][2].setName("Fat Old Sun");
		
		if(needRecycle)
			oBmp.recycle();
	}
	
	/**
	 * Same steps again with the nine special filters, also passing true.
	 */
	public void loadSpecialImage()
	{
		Bitmap oOriginalBmp = ((BitmapDrawable) DataManager._edittingImage.getDrawable()).getBitmap();
		Bitmap oBmp = oOriginalBmp;
		
		boolean needRecycle = false;
		Rect oCropRect = DataManager._edittingImage.getCropRect();
		if(oCropRect != null)
		{
			oBmp = Bitmap.createBitmap(oOriginalBmp, oCropRect.left, oCropRect.top, oCropRect.width(), oCropRect.height(), null, false);
			needRecycle = true;
		}
		
		Bitmap thumbnail = makeThumbnail(oBmp);
		_viewArray[0][0].setImage(helper.filterColorBurn(thumbnail, true));
		_viewArray[0][0].setName("Color Burn");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[0][1].setImage(helper.filterPropaganda(thumbnail, true));
		_viewArray[0][1].setName("Propaganda");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[0][2].setImage(helper.filterNouvelle(thumbnail, true));
		_viewArray[0][2].setName("Nouvelle Vague");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][0].setImage(helper.filterEngagement(thumbnail, true));
		_viewArray[1][0].setName("Engagement");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][1].setImage(helper.filterDecadence(thumbnail, true));
		_viewArray[1][1].setName("Decadence");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[1][2].setImage(helper.filterPop(thumbnail, true));
		_viewArray[1][2].setName("Pop");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][0].setImage(helper.filterRefugee(thumbnail, true));
		_viewArray[2][0].setName("Refugee");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][1].setImage(helper.filterScifipunk(thumbnail, true));
		_viewArray[2][1].setName("Sci-fi Punk");
		
		thumbnail = makeThumbnail(oBmp);
		_viewArray[2][2].setImage(helper.filterWoodStock(thumbnail, true));
		_viewArray[2][2].setName("Wood Stock");
		
		if(needRecycle)
			oBmp.recycle();
	}
	 
	/**
	 * Calls destroy on each of the nine cells, shows the editing image again, then calls the
	 * SubPopup dismiss.
	 */
	public void dismiss()
	{
		for(int i=0; i<3; ++i)
		{
			for(int j=0; j<3; ++j)
			{
				_viewArray[i][j].destroy();
			}
		}
		
		DataManager._edittingImage.setVisibility(View.VISIBLE);
		
		super.dismiss();
	}
	
	/**
	 * Maps a display name to its filter and runs it on a_Bitmap, with the flag false for the retro
	 * and special sets. Matching is exact and case-sensitive because compareTo returns 0 only for
	 * equal strings. An unknown name returns null, and a null name throws NullPointerException.
	 */
	public Bitmap makeFilteredImage(Bitmap a_Bitmap, String a_filterName)
	{
		Bitmap oFilteredBitmap = null;
		if(a_filterName.compareTo("Green Scale")==0)
		{
			oFilteredBitmap = helper.filterGreen(a_Bitmap);
		}
		else if(a_filterName.compareTo("Yellow Scale")==0)
		{
			oFilteredBitmap = helper.filterYellow(a_Bitmap);
		}
		else if(a_filterName.compareTo("Purple Scale")==0)
		{
			oFilteredBitmap = helper.filterPurple(a_Bitmap);
		}
		else if(a_filterName.compareTo("Cyan Scale")==0)
		{
			oFilteredBitmap = helper.filterCyan(a_Bitmap);
		}
		else if(a_filterName.compareTo("Blue Scale")==0)
		{
			oFilteredBitmap = helper.filterBlue(a_Bitmap);
		}
		else if(a_filterName.compareTo("Orange Scale")==0)
		{
			oFilteredBitmap = helper.filterOrange(a_Bitmap);
		}
		else if(a_filterName.compareTo("Red Scale")==0)
		{
			oFilteredBitmap = helper.filterRed(a_Bitmap);
		}
		else if(a_filterName.compareTo("Black&White")==0)
		{
			oFilteredBitmap = helper.filterBlacknWhite(a_Bitmap);
		}
		else if(a_filterName.compareTo("Sepia")==0)
		{
			oFilteredBitmap = helper.filterSepia(a_Bitmap);
		}
		else if(a_filterName.compareTo("Lomo")==0)
		{
			oFilteredBitmap = helper.filterLomo(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Vintage")==0)
		{
			oFilteredBitmap = helper.filterVintage(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Out Focus")==0)
		{
			oFilteredBitmap = helper.filterBlur(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("CrossProcess")==0)
		{
			oFilteredBitmap = helper.filterCrossProcess(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Hipster")==0)
		{
			oFilteredBitmap = helper.filterHipster(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Tangerine")==0)
		{
			oFilteredBitmap = helper.filterTangerine(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Memory")==0)
		{
			oFilteredBitmap = helper.filterMemory(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Punch Drunk")==0)
		{
			oFilteredBitmap = helper.filterNeon(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Fat Old Sun")==0)
		{
			oFilteredBitmap = helper.filterAncient(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Color Burn")==0)
		{
			oFilteredBitmap = helper.filterColorBurn(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Propaganda")==0)
		{
			oFilteredBitmap = helper.filterPropaganda(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Nouvelle Vague")==0)
		{
			oFilteredBitmap = helper.filterNouvelle(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Engagement")==0)
		{
			oFilteredBitmap = helper.filterEngagement(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Decadence")==0)
		{
			oFilteredBitmap = helper.filterDecadence(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Pop")==0)
		{
			oFilteredBitmap = helper.filterPop(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Refugee")==0)
		{
			oFilteredBitmap = helper.filterRefugee(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Sci-fi Punk")==0)
		{
			oFilteredBitmap = helper.filterScifipunk(a_Bitmap, false);
		}
		else if(a_filterName.compareTo("Wood Stock")==0)
		{
			oFilteredBitmap = helper.filterWoodStock(a_Bitmap, false);
		}
		
		return oFilteredBitmap;
	}
	
	/**
	 * Starts the busy indicator on the result screen's container, then filters off the UI thread.
	 * doInBackground reads the clicked cell's tag as the filter name and runs makeFilteredImage on
	 * the editing image's drawable bitmap. onPostExecute then runs on the UI thread.
	 */
	private void onButtonClicked(View v)
	{
		PVIndicator.getInstance(_context).startAnimation(DataManager._resultActivity._container);
    	new AsyncTask<Integer, Integer, Integer>()
    	{
    		Bitmap oFilteredBitmap = null;
    		// Carries the filter name from doInBackground to onPostExecute.
    		String filterName = null;
    		
    		@Override
    		protected Integer doInBackground(Integer... params) 
    		{
    			Bitmap oBmp = ((BitmapDrawable) DataManager._edittingImage.getDrawable()).getBitmap();
    			
    			filterName = (String)v.getTag();
    			
    			// Sends an analytics event only when the settings flag is on; its label is the
    			// prefix plus the filter name.
    			if ( PVSettings.B_GOOGLE_ANALYTICS_ON )
    			{
    				EasyTracker.getTracker().sendEvent("result_action", "edit", "sub_tool_filter_" + filterName, 0L);
    			}
    			
    			oFilteredBitmap = makeFilteredImage(oBmp, filterName);
    			
    			return 0;
    		}
    		
    		@Override
            protected void onPostExecute(Integer result) 
    		{
    			// Hides the grid before notifying, so the listener sees it already hidden; the
    			// indicator stops last, after the editing image is visible again.
    			setVisibility(View.INVISIBLE);
    			if(_listener!=null)
    				_listener.onFilterSelected(filterName);
    			
    			DataManager._edittingImage.setVisibility(View.VISIBLE);
    			
    			PVIndicator.getInstance(_context).stopAnimation();
    		}
    	}.execute(0);
	}
}
