/*
 * Runs the mask-editing screen, where the user paints masks over each taken shot and then starts
 * processing that leads to the result screen. The DataManager instance holds the state the code
 * shares: the saved shots, each shot's mask paths and status, and the current image index.
 * onCreate fills one thumbnail per taken shot and marks every shot as arrived. A thumbnail tap
 * sets the current index, reloads that shot's mask into DrawImageView and updates the guide and
 * drawing tools. Every stroke, undo or clear recounts the mask paths over all shots to enable
 * Next, and Next saves the mask and processes on a worker thread before progressDidFinished opens
 * ResultActivity.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblefen.clonecameraplaystore.popup.PopupDialog;
import com.oblefen.clonecameraplaystore.popup.PopupDialogListener;

import java.util.ArrayList;

public class MaskView extends Activity implements DrawImageView.DrawImageViewListenr,
												  PVProgress.PVProgressInterface,
												  PVProgressBar.PVProgressBarListener
{
	private final static String TAG = "CloneCam_Mask";

	/**
	 * Holds the taken shots, their thumbnails, mask paths and per-shot status, which this screen
	 * reads and updates.
	 */
	private DataManager _pData = DataManager.sharedManager();

	private CCImageButton _pRetakeBtn;
	private RelativeLayout _pThumbIndicator;

	private DrawImageView _pDrawMaskView;

	/**
	 * Zero-based index of the shot being edited, taken from a thumbnail's tag minus one; 0 is the
	 * base shot, which has no mask tools.
	 */
	public int _nCurImgIdx = 1;

	RelativeLayout _container = null;

	private Button _btnUndo = null;
	private Button _btnClear = null;

	private CCImageButton _nextButton = null;
	private FrameLayout _pInfoBaseImg = null;
	private ImageView _pImgInfoMode = null;

	PopupDialog _popup = null;
	LinearLayout _topBar = null;

	/**
	 * True only between onCreate and the first onStart.
	 */
	boolean _isFirstInitialize;

	@Override
	protected void onStart()
	{
		super.onStart();
		_isFirstInitialize = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_isFirstInitialize = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView( R.layout.activity_mask_view );

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.mask_banner_container);

		if( !DataManager.sharedManager().isAdsRemoved() )
		{
			AdView mAdView = (AdView) findViewById( R.id.mask_adView );
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd( adRequest );
		}
		 _topBar = (LinearLayout)findViewById(R.id.mask_top_layout);

		final RelativeLayout maskContainer = (RelativeLayout)findViewById(R.id.viewMaskContainer);
		_pDrawMaskView = new DrawImageView(this);
		_pDrawMaskView.setMaxZoom( 3.0f );
		maskContainer.addView( _pDrawMaskView );
		_pDrawMaskView.setListener(this);
		_pDrawMaskView._pTargetProgress = (PVProgressBar)findViewById(R.id.draw_progressbar);
		_pDrawMaskView._pTargetProgress.setListener(this);
		
		
		final RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.maskViewBottom);
		// Sizes are only known after layout, so the drawing area is sized here to the container
		// minus the bottom bar (1080x1920 with a 300 px bar gives 1080x1620); the listener removes
		// itself so this runs once.
		maskContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				_pDrawMaskView.setSize(maskContainer.getWidth(), maskContainer.getHeight() - bottomLayout.getHeight());
				maskContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		_pImgInfoMode = (ImageView)findViewById(R.id.viewInfoMode);
		
		_pThumbIndicator = (RelativeLayout)findViewById(R.id.indicator);
		
		_container = (RelativeLayout)findViewById(R.id.mask_view_layout);

		_pInfoBaseImg = (FrameLayout)findViewById(R.id.viewBaseGuide);
		_pInfoBaseImg.setVisibility(View.INVISIBLE);

		// Each thumbnail's tag is its position plus one, which the click handler turns back into a
		// shot index; with 3 shots, thumbs 2, 1 and 0 get tags 3, 2 and 1 and thumb 3 stays empty,
		// while counts above 4 match no case and fill nothing.
		int nCntTaken = _pData.savedCount();

		// Cases fall through so every taken shot gets its thumbnail
		switch (nCntTaken)
		{
			case 0: Log.e(TAG, "error"); break;
			case 4: { ImageButton thumb3Button = (ImageButton)findViewById(R.id.Mask_thumb_3);thumb3Button.setTag(4);setThumbnailFromData( thumb3Button, 3); }
			case 3: { ImageButton thumb2Button = (ImageButton)findViewById(R.id.Mask_thumb_2);thumb2Button.setTag(3);setThumbnailFromData( thumb2Button, 2); }
			case 2:
			{
				final ImageButton thumb1Button = (ImageButton)findViewById(R.id.Mask_thumb_1);
				thumb1Button.setTag(2);
				setThumbnailFromData( thumb1Button, 1);

		        // getLeft is only valid after layout, so the indicator is placed over the second
		        // thumbnail, without animation, once it has been laid out.
		        thumb1Button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            @SuppressWarnings("deprecation")
					@Override
		            public void onGlobalLayout()
		            {
		                thumb1Button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                
		                moveIndicatorTo( thumb1Button, false );
		            }
		        });
			}
			case 1:
			{
				ImageButton thumb0Button = (ImageButton)findViewById(R.id.Mask_thumb_0);
				thumb0Button.setTag(1);
				setThumbnailFromData( thumb0Button, 0);
				break;
			}
		}

		// Marking every taken shot as arrived is what lets showGuideInfo show the progress bar and
		// enable undo and clear for it.
		for( int i=0; i< nCntTaken; i++)
		{
			_pData.changeImageStatus(i, ENUMER.IMAGE_STATUS_ARRIVE);
		}

			
		_pRetakeBtn = (CCImageButton)findViewById(R.id.Mask_retake_btn);

		final MaskView view = this;
		final RelativeLayout container = (RelativeLayout)findViewById(R.id.mask_view_layout);
		_pRetakeBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						
						// The popup is built once and reused until No dismisses and nulls it; Yes
						// clears the shared data and returns to MainActivity.
						if( _popup == null )
						{
							_popup = new PopupDialog( view );
							_popup.setText(getResources().getString(R.string.RETAKE_POPUP_TEXT),getResources().getString(R.string.RETAKE_POPUP_TITLE));
							_popup.setListener(new PopupDialogListener()
							{
								@Override
								public void onYesBtnClicked(View a_oSender)
								{
									_pData.clearMemory();
									Intent intent = new Intent( MaskView.this, MainActivity.class );
									startActivity(intent);
									finish();	
								}
								@Override
								public void onNoBtnClicked(View a_oSender)
								{
									_popup.dismiss();
									_popup = null;
								}
							});
						}

						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						_container.addView(_popup, lp);

					}
				}
		); 

		_nextButton = (CCImageButton)findViewById(R.id.Mask_next_btn);
		// Next starts disabled and is re-evaluated by DrawImageView_onTouchUp, which enables it
		// once any shot has at least one mask path.
		_nextButton.setEnabled( false );
		_nextButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
						// The progress overlay is shown and moved toward 99 on the UI thread while
						// the slow work runs off it; the final 100 is posted back to the UI thread
						// through a Handler created here.
						PVProgress.getInstance(view).setDelegate(view);
						PVProgress.getInstance(view).showProgress(_container);
						PVProgress.getInstance(view).setProgress(0);
						PVProgress.getInstance(view).updateProgressTo(99);
						
						final Handler h = new Handler();
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run()
							{
								// The mask is saved before doProcess runs, in the same worker
								// thread, so the two steps never overlap.
								_pDrawMaskView.saveMask();
								
								_pData.doProcess();
								
								h.post(new Runnable() {
									
									@Override
									public void run()
									{
										
										PVProgress.getInstance(view).updateProgressTo(100);
									}
								});
							}
						});
						
						thread.start();
					}
				}
		);

		final ImageButton brushButton = (ImageButton)findViewById(R.id.Mask_brush);
		brushButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The selected state flips on every tap: a selected button turns brush
						// mode off, and an unselected one turns it back on.
						if( brushButton.isSelected() )
						{
							brushButton.setSelected(false);
							_pDrawMaskView.setBrushMode(true);
						}
						else
						{
							brushButton.setSelected(true);
							_pDrawMaskView.setBrushMode(false);
						}
					}
				}
		);

		_btnUndo = (Button)findViewById(R.id.Mask_undo);
		_btnUndo.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// After undoing, the touch-up handler recounts the paths, so Next is
						// disabled again when no stroke remains, and the top bar is shown.
						_pDrawMaskView.undoCycle();
						DrawImageView_onTouchUp();
					}
				}
		);

		_btnClear = (Button)findViewById(R.id.Mask_clear);
		_btnClear.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						_pDrawMaskView.undoAll();
						DrawImageView_onTouchUp();
					}
				}
		);

		// The guide overlay is added on top of the whole mask layout only when the guide setting
		// is on.
		if( DataManager.sharedManager().isGuideOn() )
		{
			MaskView_Guide guide = new MaskView_Guide(this);
			_container = (RelativeLayout)findViewById(R.id.mask_view_layout);
			container.addView(guide);
		}
		
		// Sets the starting state of Next from any mask paths already stored, and makes sure the
		// top bar is visible.
		DrawImageView_onTouchUp();
	}
	
	
	
	@Override
	public void progressDidFinished(PVProgress progress) 
	{
		// Called as the progress delegate set by the Next button; the overlay is removed before
		// leaving for the result screen, and this activity is finished.
		progress.dismissProgress();
		Intent intent = new Intent(MaskView.this, ResultActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back closes the popup when it is on screen; otherwise it shows the confirm popup, whose
		// Yes clears the shared data and opens CameraView rather than MainActivity as the retake
		// button does.
		if( ( _popup != null ) && ( _popup.getParent() != null ) )
		{
			_popup.dismiss();
			_popup = null;
		}
		else 
		{
			if( _popup == null )
			{
				_popup = new PopupDialog(this);
				_popup.setText(getResources().getString(R.string.RETAKE_POPUP_TEXT),getResources().getString(R.string.RETAKE_POPUP_TITLE));
				_popup.setListener(new PopupDialogListener()
				{
					@Override
					public void onYesBtnClicked(View a_oSender)
					{
						_pData.clearMemory();
						Intent intent = new Intent(MaskView.this, CameraView.class);
						startActivity(intent);
						finish();	
					}
					@Override
					public void onNoBtnClicked(View a_oSender)
					{
						_popup.dismiss();
						_popup = null;
					}
				});
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			_container.addView(_popup, lp);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the drawing view's resources and unbinds the whole content view tree before the
		// activity goes away.
		_pDrawMaskView.releaseResources();
		
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		DataManager.unBindResources(rootView);
		
		System.gc();
		super.onDestroy();
	}

	/**
	 * Paints an opaque rounded rectangle of radius pixels, then draws the bitmap with SRC_IN so
	 * its pixels survive only inside that shape and the corners stay transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
	    Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
	    Canvas canvas = new Canvas( output );
	 
	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
	    final RectF rectF = new RectF( rect );
	    final float roundPx = pixels;
	 
	    paint.setAntiAlias( true );
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor( color );
	    canvas.drawRoundRect( rectF, roundPx, roundPx, paint );
	 
	    paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
	    canvas.drawBitmap( bitmap, rect, rect, paint );
	 
	    return output;
	}


	/**
	 * Fits by the longer side: a wide source scales by width, otherwise by height, so rW 600 with
	 * a 1200x800 source gives 0.5.
	 */
	public float getValidScale( float rW, float rH, float oW, float oH )
	{
		float scale;

		Log.i(TAG,"rW : " + rW + "rH : " + rH );

		if( oW > oH ) scale = rW / oW;
		else scale = rH / oH;

		return scale;
	}

	/**
	 * The thumbnail takes the button's layout height and keeps the preview aspect ratio, so
	 * lp.height must be a fixed positive size; with a 1280x720 preview and a height of 90, scale
	 * is 0.125 and the bitmap is 160x90.
	 */
	private void setThumbnailFromData(ImageButton a_pBtn, int idx)
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)a_pBtn.getLayoutParams();

		int prevWidth = _pData.cccore.getPreviewWidth();
		int prevHeight  = _pData.cccore.getPreviewHeight();

	    float scale = (float)lp.height / (float)prevHeight;
    
    	int thumbWidth = (int) ((float)prevWidth * scale);
    	int thumbHeight = (int) ((float)prevHeight * scale);
    
    	Bitmap thumb = Bitmap.createBitmap( thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888 );

    	_pData.cccore.loadThumbnail(thumb,idx);

    	a_pBtn.setImageBitmap(thumb);
    	a_pBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						moveIndicatorTo((ImageButton)v, true);
						// Index 0 is the base shot, so its progress bar and mode info are hidden;
						// every other shot shows them.
						_nCurImgIdx = ((Integer)v.getTag()) - 1;
						showDataInView( _nCurImgIdx );
						showGuideInfo( _nCurImgIdx );
						
						if( _nCurImgIdx == 0)
						{
							_pDrawMaskView._pTargetProgress.setVisibility(View.INVISIBLE);
							_pImgInfoMode.setVisibility(View.INVISIBLE);
						}
						else
						{
							_pDrawMaskView._pTargetProgress.setVisibility(View.VISIBLE);
							_pImgInfoMode.setVisibility(View.VISIBLE);
						}
					}
				}
		);
	}

	private void showGuideInfo(int a_nIdx)
	{
		// The base shot shows the base guide and disables undo and clear; for other shots, removed
		// shots hide the tools, arrived shots enable them, and any other status only logs.
		if( a_nIdx == 0 )
		{
			_pInfoBaseImg.setVisibility(View.VISIBLE);
			_btnClear.setEnabled(false);
			_btnUndo.setEnabled(false);
		}
		else
		{
			_pInfoBaseImg.setVisibility(View.INVISIBLE);

			switch( _pData.getImageStatus(a_nIdx) )
			{
			case ENUMER.IMAGE_STATUS_REMOVED:
				_pImgInfoMode.setVisibility(View.INVISIBLE);
				_pDrawMaskView._pTargetProgress.setVisibility(View.INVISIBLE);
				_btnClear.setEnabled(false);
				_btnUndo.setEnabled(false);
				break;
			case ENUMER.IMAGE_STATUS_ARRIVE:
				_pImgInfoMode.setVisibility(View.VISIBLE);
				_pDrawMaskView._pTargetProgress.setVisibility(View.VISIBLE);
				_btnClear.setEnabled(true);
				_btnUndo.setEnabled(true);
				break;
			case ENUMER.IMAGE_STATUS_BLANK:
				Log.i(TAG,"fail");
				break;
			default:
				Log.i(TAG,"fail");
				break;
			}
		}
	}

	/**
	 * Fixed left margins 58 px apart for indices 0 to 3; any other index gives 0.
	 */
	private int getIndicatorX( int a_nIdx )
	{
		int nLeftMargin = 0;
		switch( a_nIdx )
		{
		case 0: nLeftMargin = 121; break;
		case 1: nLeftMargin = 179; break;
		case 2: nLeftMargin = 237; break;
		case 3: nLeftMargin = 295; break;
		default : break;
		}
		return nLeftMargin;
	}

	private void moveIndicatorTo(ImageButton a_pBtn, boolean bAnimation)
	{
		int nLeftMargin = a_pBtn.getLeft();
		
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_pThumbIndicator.getLayoutParams();

		// Centers the indicator over the button: with the button at left 200 and width 50, an
		// indicator 70 wide at margin 100 gets a target margin of 190 and a shift of 90.
		int diff = nLeftMargin - lp.leftMargin - ((lp.width - a_pBtn.getWidth()) / 2);

		final int leftMargin = nLeftMargin - ((lp.width - a_pBtn.getWidth()) / 2);
		
		TranslateAnimation anim = new TranslateAnimation(0, diff, 0, 0);
		anim.setDuration(200);
		anim.setFillEnabled(true);
        anim.setAnimationListener(new TranslateAnimation.AnimationListener()
                           {
            @Override
                public void onAnimationRepeat(Animation arg0)
                {}
            @Override
                public void onAnimationStart(Animation arg0)
                {}
            // A TranslateAnimation moves only the drawing, so the margin is committed when it
            // ends; without this the indicator would jump back to its old place.
            @Override
                public void onAnimationEnd(Animation arg0)
                {
					lp.leftMargin = leftMargin;
					_pThumbIndicator.setLayoutParams(lp);
                }
		});
        if( bAnimation )	_pThumbIndicator.startAnimation( anim );
        else
        {
			lp.leftMargin = leftMargin;
			_pThumbIndicator.setLayoutParams(lp);
        }
	}

	private void showDataInView(int idx)
	{
		// The index is stored in DataManager before the mask for that shot is reloaded into the
		// drawing view.
		_pData.setCurImgIdx( idx );
		
		if(_pDrawMaskView != null)
			_pDrawMaskView.reloadDrawMask(idx);

	}

	@Override
	public void DrawImageView_onTouchUp()
	{
		DataManager oData = DataManager.sharedManager();

		int pathCount = 0;
		
		// Counts strokes over every saved shot, not just the current one; a shot with no path list
		// adds nothing, and Next is enabled when the total is above zero.
		for(int i = 0; i < oData.savedCount(); i ++)
		{
			ArrayList<ArrayList<PointF>> path =  oData.getMaskPath(i);
			
			if(path != null)
			{
				pathCount = pathCount + path.size();
			}						
		}								
		_nextButton.setEnabled(pathCount != 0);
		
		// Passing null reuses the cancel handler just to show the top bar again after a touch
		// ends.
		onDidProgressCancel(null);
	}

	@Override
	public void onDidProgressComplete(PVProgressBar sender)
	{
		// The top bar is hidden while the progress bar reports completion and is shown again on
		// cancel or on the next touch-up.
		_topBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDidProgressCancel(PVProgressBar sender) 
	{
		_topBar.setVisibility(View.VISIBLE);
		_topBar.invalidate();
	}
}
