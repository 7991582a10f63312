/*
 * Builds one page of a tutorial guide. Each constructor inflates the same detail layout into this
 * RelativeLayout. The guide-and-index constructor also wires the left and right arrows back to the
 * owning TutorialMenu and waits for the first layout pass to fill the page. At that point
 * setContentImage loads the page image and three texts by building resource names from the guide
 * and index, and sizes the image and text block from the view's measured width.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.Log;

public class TutorialContent extends RelativeLayout{
	Context _context = null;
	
	/**
	 * Guide number and 1-based page number within it. Both stay 0 when built through the two plain
	 * constructors, which would make setContentImage return early.
	 */
	public int _guide = 0;
	public int _index = 0;
	RelativeLayout _this = null;
	
	TutorialMenu _menu= null;

	public TutorialContent(Context context) {
		super(context);
		
		_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.activity_tutorial_detail, this);
		}
	}

	public TutorialContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.activity_tutorial_detail, this);
		}
		
	}
	
	public TutorialContent(Context context, final TutorialMenu menu, int guide, int index) {
		super(context);

		_context = context;
		_menu = menu;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.activity_tutorial_detail, this);
		}

		Log.d("guide"+guide+" , ("+index+")");
				
		_guide = guide;
		_index = index;
		
		ImageButton btnLeft = (ImageButton)findViewById(R.id.tutorialGoLeft);
		
		// Page 1 has no previous page, so its left arrow is hidden, though it still keeps its
		// click listener.
		if( index == 1 ) btnLeft.setVisibility(View.INVISIBLE);
		btnLeft.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				menu.onTutorialPrevClicked(_guide, _index);				
			}
		});
		
		ImageButton btnRight = (ImageButton)findViewById(R.id.tutorialGoRight);
		// For guide 4 the max index is 7, so only page 7 hides its right arrow. An unknown guide
		// gives 0, which matches no index of 1 or more.
		if( index == TutorialMenu.getMaxIndex(guide) ) btnRight.setVisibility(View.INVISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				menu.onTutorialNextClicked(_guide, _index);				
			}
		});
		
		final ImageView contentImg = (ImageView)findViewById(R.id.tutorialContentImg);

		_this = this;
		// the image can only be sized once the layout has been measured
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				
				// Removing the listener first makes the page setup run once, on the first layout
				// pass, rather than again on every later relayout.
				_this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				int width = contentImg.getWidth();
				int height = (int)( (float)width * 608.f/640.f );
				
				Log.i("3 width:"+width+" ,height:"+height+" ,guide:"+_guide+" ,index:"+_index);
				// Called from here because getWidth() is 0 before layout, which would size the
				// image and texts to zero.
				setContentImage(_guide, _index);
			}
		});
		
	}
	
	/**
	 * Height is the width scaled by 608/640, so width 640 gives 608 and width 320 gives 304. The
	 * text block fills the remaining view height and sits 20 pixels below the image.
	 */
	private void setContentImage( int guide, int index ) {
		
		int width = this.getWidth();
		int height = (int)( (float)width * 608.f/640.f);
	
		Log.i("1 width:"+width+" ,height:"+height+" ,guide:"+guide+" ,index:"+index);
		
		if( index <= 0 || guide <= 0 )
			return;		
		
		ImageView contentImg = (ImageView)findViewById(R.id.tutorialContentImg);
		
		// The drawable name is "c<guide>_p<index>", so guide 2 page 3 looks up c2_p3.
		int resId = getResources().getIdentifier("c" + guide + "_p" + index, "drawable", _context.getPackageName() );
		contentImg.setImageResource(resId);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		contentImg.setLayoutParams(params);
		
		RelativeLayout texts = (RelativeLayout)findViewById(R.id.tutorialTexts);
		
		RelativeLayout.LayoutParams textsLayoutParam = new RelativeLayout.LayoutParams(width,this.getHeight()-height);
		textsLayoutParam.setMargins(0, height + 20, 0, 0);
		texts.setLayoutParams(textsLayoutParam);
		
		CCTextView textNum = (CCTextView)findViewById(R.id.tutoDetailTitleNum);
		CCTextView textTitle = (CCTextView)findViewById(R.id.tutoDetailTitle);
		CCTextView textDetail = (CCTextView)findViewById(R.id.tutoDetailText);
				
		// The page number and guide title put a "0" before the digit, so index 3 gives
		// guide_num_03 and guide 9 gives guide_title_09. The detail text uses L_INAPP_GUIDE_9_3
		// for the same page.
		resId = getResources().getIdentifier("guide_num_0"+index, "string", _context.getPackageName());
		textNum.setText(resId);
		
		resId = getResources().getIdentifier("guide_title_0"+guide, "string", _context.getPackageName());
		textTitle.setText(resId);
		
		resId = getResources().getIdentifier("L_INAPP_GUIDE_"+guide+"_"+index, "string", _context.getPackageName());
		textDetail.setText(resId);
		
	}
}
