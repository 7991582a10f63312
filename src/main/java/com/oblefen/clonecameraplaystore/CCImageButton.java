/*
 * Implements a three-state image button as a RelativeLayout that shows one child container at a
 * time, one per state (normal, pressed, selected). Each container is either built by setLayout
 * from a background drawable, a main drawable and a label, or supplied whole, and is stored in
 * _stateLayoutList. When setLayout builds a container, it also records the image and text views so
 * the XML constructor can size and style them afterwards. setPressed and setSelected choose the
 * state, and changeLayout swaps the visible container. A touch listener drives the pressed state
 * from single-finger gestures and plays a shrink-on-down, grow-back-on-release scale animation.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Log;

import java.util.Hashtable;

public class CCImageButton extends RelativeLayout
{	
	/**
	 * Keys for the per-state maps; each value selects one container through changeLayout.
	 */
	public enum E_CC_IMAGE_BUTTON_STATE
	{
		E_CC_IMAGE_BUTTON_STATE_PRESSED,
		E_CC_IMAGE_BUTTON_STATE_SELECTED,
		E_CC_IMAGE_BUTTON_STATE_NORMAL,
	};
	
	Drawable _bgDrawable = null;
	
	/**
	 * Root container per state; changeLayout shows the one for the requested state. Hashtable
	 * rejects null keys and values, so every stored layout must be non-null.
	 */
	Hashtable<E_CC_IMAGE_BUTTON_STATE, ViewGroup> _stateLayoutList = null;
	/**
	 * Main image view per state, filled only when setLayout gets a non-null main drawable; the XML
	 * constructor reads it to apply drawable_width and drawable_height.
	 */
	Hashtable<E_CC_IMAGE_BUTTON_STATE, ImageView> _mainImageViewList = null;
	/**
	 * Label view per state, filled only when setLayout gets non-null text; the XML constructor
	 * reads it to apply text size, colour and margin.
	 */
	Hashtable<E_CC_IMAGE_BUTTON_STATE, TextView> _textViewList = null;
	
	boolean _isUpAnimating = false;	
	
	private E_CC_IMAGE_BUTTON_STATE _eState = E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL;
	
	/**
	 * A code-built button only gets the maps and touch listener, so callers must register a layout
	 * with setLayout for each state they reach through setPressed or setSelected before touching
	 * or selecting it.
	 */
	public CCImageButton(Context context) 
	{
		super(context);
		
		if ( isInEditMode() == false )
		{
			init();                
		}
	}
	/**
	 * Reads the imagebutton attributes, builds all three state containers from them, sizes and
	 * styles their views, then shows the normal one. Every state gets a container even when none
	 * of its attributes are set; such a container is simply empty.
	 */
	public CCImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Skipped in edit mode, leaving the preview empty and the maps null.
		if ( isInEditMode() == false )
		{
			init();                
			
			TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.imagebutton);
			
			Drawable mainDrawable = null;
			String text = null;
			Drawable backgoundDrawable = null;
			// Colours stay 0, which is fully transparent ARGB, when their attribute is absent.
			int textColor = 0;
			// Image size defaults to 0 pixels, and setLayout creates image views with 0x0 params,
			// so a drawable only shows when drawable_width and drawable_height are given.
			int drawableWidth = 0;
			int drawableHeight = 0;
			int textMargine = 0;
			
			Drawable mainDrawablePressed = null;
			String textPressed = null;
			Drawable backgoundDrawablePressed = null;
			int textColorPressed= 0;
			
			Drawable mainDrawableSelected = null;
			String textSelected = null;
			Drawable backgoundDrawableSelected = null;
			int textColorSelected = 0;
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();            
			// Default label size is 12sp converted to pixels; for example, with a scaledDensity of
			// 2.0 this is 24 px. A text_size attribute replaces it.
			int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);

			// Indices into the imagebutton styleable
			int n = a.getIndexCount();
			// Only attributes present in the XML are visited, so unset ones keep the defaults
			// above.
			for (int i = 0; i < n; i++) 
			{
				int attr = a.getIndex(i);
				
				switch (attr)
				{
					case R.styleable.imagebutton_drawable_width:
						drawableWidth = a.getDimensionPixelSize(attr, 0);
						break;
						
					case R.styleable.imagebutton_drawable_height:
						drawableHeight = a.getDimensionPixelSize(attr, 0);
						break;
						
					case R.styleable.imagebutton_text_size:
						textSize = a.getDimensionPixelSize(attr, textSize);
						break;
						
					case R.styleable.imagebutton_text_margin:
						textMargine  = a.getDimensionPixelSize(attr, 0);
						break;
						
					case R.styleable.imagebutton_background_normal:
						backgoundDrawable = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_drawable_normal:
						mainDrawable = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_text_color_normal:                        
						textColor = a.getColor(attr, R.color.cc_white);
						break;
						
					case R.styleable.imagebutton_text_normal:
						text = a.getString(attr);
						break;

					case R.styleable.imagebutton_background_pressed:
						backgoundDrawablePressed = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_drawable_pressed:
						mainDrawablePressed = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_text_pressed:
						textPressed = a.getString(attr);
						break;
						
					case R.styleable.imagebutton_text_color_pressed:
						textColorPressed = a.getColor(attr, R.color.cc_white);
						break;
						
					case R.styleable.imagebutton_background_selected:
						backgoundDrawableSelected = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_drawable_selected:
						mainDrawableSelected = a.getDrawable(attr);
						break;
						
					case R.styleable.imagebutton_text_selected:
						textSelected = a.getString(attr);
						break;
						
					case R.styleable.imagebutton_text_color_selected:
						textColorSelected = a.getColor(attr, R.color.cc_white);
						break;
				}
			}
			
			
			// Build one container per state first; each call records that state's image and text
			// views, which the sizing steps below look up.
			setLayout(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL, backgoundDrawable, mainDrawable, text);
			setLayout(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_PRESSED, backgoundDrawablePressed, mainDrawablePressed, textPressed);
			setLayout(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_SELECTED, backgoundDrawableSelected, mainDrawableSelected, textSelected);            

			// Text size and top margin apply to all three labels, but the pressed and selected
			// labels are only styled when the normal state has a label. The margin is written into
			// the params object each label already holds, spacing it below the image.
			TextView mainTextView = getTextViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL);
			if ( mainTextView != null )
			{    
				mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				mainTextView.setTextColor(textColor);
				
				LinearLayout.LayoutParams lpNormal = (LinearLayout.LayoutParams) mainTextView.getLayoutParams();	
				lpNormal.topMargin = textMargine;
			
				mainTextView = getTextViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_PRESSED);			
				if ( mainTextView != null )
				{
					mainTextView.setTextColor(textColorPressed);		
					mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				
					LinearLayout.LayoutParams lpPressed = (LinearLayout.LayoutParams) mainTextView.getLayoutParams();
					lpPressed.topMargin = textMargine;
				}
				
				mainTextView = getTextViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_SELECTED);    
				if ( mainTextView != null )
				{
					mainTextView.setTextColor(textColorSelected);
					mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

					LinearLayout.LayoutParams lpSelected = (LinearLayout.LayoutParams) mainTextView.getLayoutParams();			
					lpSelected.topMargin = textMargine;
				}
			}

			// Same pattern for images: all three image views get drawable_width by
			// drawable_height, but only when the normal state has an image.
			ImageView mainImageView = getMainImageViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL);
			if ( mainImageView != null )
			{    
	            ViewGroup.LayoutParams lp = mainImageView.getLayoutParams();
	            lp.width = drawableWidth;
	            lp.height = drawableHeight;
	            mainImageView.setLayoutParams(lp);
	            
	            mainImageView = getMainImageViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_PRESSED);
	            if ( mainImageView != null )
	            {
		            lp = mainImageView.getLayoutParams();
		            lp.width = drawableWidth;
		            lp.height = drawableHeight;
		            mainImageView.setLayoutParams(lp);
	            }
	            
	            mainImageView = getMainImageViewWithState(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_SELECTED);
	            if ( mainImageView != null )
	            {
		            lp = mainImageView.getLayoutParams();
		            lp.width = drawableWidth;
		            lp.height = drawableHeight;   
		            mainImageView.setLayoutParams(lp);
	            }
			}
			
			// Show the normal container so the button has visible content right after inflation.
			changeLayout(E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL);
			
			// Returns the TypedArray to the framework; no read of a may follow.
			a.recycle();			
		}
	}
	/**
	 * Like the single-argument constructor, this builds no state containers; init itself skips
	 * setup in edit mode.
	 */
	public CCImageButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Pressed wins over selected. Ending a press returns to the selected layout if the view is
	 * selected, otherwise to normal. The touch listener calls this on down and on drag-out.
	 */
	public void setPressed(boolean pressed) 
	{
		super.setPressed(pressed);
		if ( pressed )
		{
			changeLayout(CCImageButton.E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_PRESSED);    			
		}
		else if ( isSelected() )
		{
			changeLayout(CCImageButton.E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_SELECTED);
		}
		else
		{
			changeLayout(CCImageButton.E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL);
		}
	}
	
	/**
	 * Drops any running or fill-after scale animation first, so a button hidden while shrunk to
	 * 70% is shown again at full size.
	 */
	public void setVisibility(int vibility)
	{
		clearAnimation();
		super.setVisibility(vibility);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
    /**
     * Null when the state was built without a main drawable; the constructor checks for this.
     */
    private ImageView getMainImageViewWithState(E_CC_IMAGE_BUTTON_STATE a_eState)
    {
    	return _mainImageViewList.get(a_eState);
    }
    
    private TextView getTextViewWithState(E_CC_IMAGE_BUTTON_STATE a_eState)
    {
        return _textViewList.get(a_eState);
    }
    
    /**
     * Unlike setPressed, this ignores the pressed state: deselecting always shows the normal
     * layout, even mid-press.
     */
    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        
        if ( selected )
        {
            changeLayout(CCImageButton.E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_SELECTED);    
        }
        else
        {
            changeLayout(CCImageButton.E_CC_IMAGE_BUTTON_STATE.E_CC_IMAGE_BUTTON_STATE_NORMAL);
        }
    }
	
	/**
	 * Swaps the visible content by removing every child and adding the state's container. Removing
	 * first also detaches a container shown earlier, so adding the same one again does not fail
	 * because it already has a parent. The state must have been registered with setLayout.
	 */
	private void changeLayout(E_CC_IMAGE_BUTTON_STATE a_eState)
	{
		ViewGroup oLayout = _stateLayoutList.get(a_eState);

		removeAllViews();
		addView(oLayout);
	}

    /**
     * Registers a prebuilt container for a state, taking effect at the next changeLayout. The
     * image and text maps are not updated, so the XML constructor's sizing does not reach views
     * inside it.
     */
    public void setLayout(E_CC_IMAGE_BUTTON_STATE a_eState, ViewGroup viewGroup)
    {
        _stateLayoutList.put(a_eState, viewGroup);
    }
	
	/**
	 * Builds a container for a state: a full-size background image, if given, under a centred
	 * vertical column holding the main image above the label. Any of the three inputs may be null,
	 * which drops that view; with all three null the container is empty.
	 */
	public void setLayout(E_CC_IMAGE_BUTTON_STATE a_eState, Drawable backGround, Drawable main, String text)
	{	
		RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout container = new RelativeLayout(super.getContext());
		containerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(containerLp);
		
    	if ( backGround != null )
    	{
    		ImageView backgroundView = new ImageView(super.getContext());
	        RelativeLayout.LayoutParams lpbackView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        lpbackView.addRule(RelativeLayout.CENTER_IN_PARENT);
	        backgroundView.setLayoutParams(lpbackView);
	        backgroundView.setImageDrawable(backGround);
	        // CENTER_INSIDE scales the background down to fit without changing its aspect ratio.
	        backgroundView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        container.addView(backgroundView);
    	}
        
        // The column wraps its content and is centred, so it sits over the middle of the
        // background.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout oLayout = new LinearLayout(super.getContext());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        oLayout.setOrientation(LinearLayout.VERTICAL);
        oLayout.setLayoutParams(lp);

        if ( main != null )
        {
	        ImageView imageView = new ImageView(super.getContext());
	        // Starts at 0x0 until resized; the XML constructor applies drawable_width and
	        // drawable_height.
	        LinearLayout.LayoutParams lpImageView = new LinearLayout.LayoutParams(0, 0);
	        lpImageView.gravity = Gravity.CENTER_HORIZONTAL;
	        imageView.setLayoutParams(lpImageView);
			imageView.setImageDrawable(main);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        oLayout.addView(imageView);    
	        
	        _mainImageViewList.put(a_eState, imageView);
        }
        
        if ( text != null )
        {
	        // Its size and colour are set later by the XML constructor.
	        CCTextView ccTextView = new CCTextView(super.getContext());
			LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpTextView.gravity = Gravity.CENTER_HORIZONTAL;
			ccTextView.setLayoutParams(lpTextView);
			ccTextView.setText(text);
			oLayout.addView(ccTextView);
	        _textViewList.put(a_eState, ccTextView);
        }
                
		container.addView(oLayout);
		// Storing replaces any earlier container for this state.
		setLayout(a_eState, container);
	}
	
	private void initlayoutList()
	{
		_stateLayoutList = new Hashtable<E_CC_IMAGE_BUTTON_STATE, ViewGroup>();
		_mainImageViewList = new Hashtable<E_CC_IMAGE_BUTTON_STATE, ImageView>();
		_textViewList = new Hashtable<E_CC_IMAGE_BUTTON_STATE, TextView>();
	}	
	
	/**
	 * Creates the maps and installs the touch listener; both are skipped in edit mode.
	 */
	private void init()
	{
		if ( isInEditMode() == false )
		{
			initlayoutList();
			
			setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only single-pointer events are handled; with two or more fingers the
					// listener does nothing.
					if ( event.getPointerCount() < 2 )
					{
						switch ( event.getAction() )
						{
							case MotionEvent.ACTION_DOWN:
							{
								// The button shrinks to 70% around its centre over 250 ms, and
								// fillAfter keeps it shrunk until a release or drag-out animation
								// replaces it. For example, a 100 px wide button is drawn 70 px
								// wide with 15 px free on each side.
								setPressed(true);
	
								clearAnimation();
								
								ScaleAnimation pressedAni = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								pressedAni.setDuration(250);
								setAnimation(pressedAni);

								pressedAni.setFillAfter(true);
								pressedAni.setInterpolator(new AccelerateInterpolator());
								pressedAni.start();
								break;
							}
							
							// A release inside the bounds grows the button back from 70% to full
							// size over 200 ms. fillBefore pins the start at 70%, so it does not
							// jump to full size first. The listener does not clear the pressed
							// state here.
							case MotionEvent.ACTION_UP:
							{
								if ( isPressed() == true )
								{							
									// Coordinates are relative to this view, and Rect.contains
									// treats right and bottom as exclusive, so on a 100x50 button
									// x = 100 counts as outside.
									Rect oRect = new Rect(0,0, getWidth(), getHeight());
									Log.d("ACTION_UP");
									if ( oRect.contains((int)event.getX(), (int)event.getY()) == true )
									{
										Animation oldAnimation = getAnimation();
										oldAnimation.cancel();
										clearAnimation();
										
										Animation ani = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										ani.setDuration(200);
										ani.setFillBefore(true);
										ani.setFillAfter(true);
										ani.setInterpolator(new AccelerateInterpolator());
										setAnimation(ani);
										ani.start();
	
										_isUpAnimating = true;
									}
								}
								break;
							}
							
							// Dragging out of bounds ends the press: setPressed(false) reverts the
							// layout to selected or normal, and the button grows back to full size
							// over 200 ms, without fillBefore. Later moves do nothing because
							// isPressed is then false.
							case MotionEvent.ACTION_MOVE:
							{
								if ( isPressed() == true )
								{							
									Log.d("ACTION_MOVE");
									Rect oRect = new Rect(0,0, getWidth(), getHeight());						
									if ( oRect.contains((int)event.getX(), (int)event.getY()) == false )
									{
										setPressed(false);
										Animation oldAnimation = getAnimation();
										oldAnimation.cancel();
										clearAnimation();
										
										Animation ani = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										ani.setDuration(200);
										ani.setFillAfter(true);
										ani.setInterpolator(new AccelerateInterpolator());									
										
										setAnimation(ani);
										ani.start();
										setPressed(false);
									}
								}
								break;
							}
							
							default:
							{
							     break;
							}
						}
					}
					// Returning false leaves the event unconsumed, so the view's own onTouchEvent
					// still runs.
					return false;
					}
				});
		}
	}
}
