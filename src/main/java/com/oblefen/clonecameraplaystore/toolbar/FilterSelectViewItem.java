/*
 * A FrameLayout that inflates a filter item layout, then caches its image button and caption
 * views. Callers give it a bitmap and a name. The name is also set as the button's tag, so a
 * listener forwarded to the button can read it from the clicked view. The bitmap is kept so it can
 * be recycled on teardown.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.R;

public class FilterSelectViewItem extends FrameLayout
{
	Bitmap 			_Image = null;
	ImageButton 	_ImageButton = null;
	TextView 		_NameView = null;
	
	/**
	 * This constructor neither inflates nor calls initialize, so the child fields stay null unless
	 * onFinishInflate runs later.
	 */
	public FilterSelectViewItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
 
	public FilterSelectViewItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater!=null)
			inflater.inflate(R.layout.filter_select_view_item, this);
		
		initialize();
	}
	
    public FilterSelectViewItem(Context context)
    {
    	super(context);
    	
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater!=null)
			inflater.inflate(R.layout.filter_select_view_item, this);
		
		initialize();
	} 
	
    protected void initialize()
    {
    	_ImageButton = (ImageButton)findViewById(R.id.filter_select_view_item_image);
    	_NameView = (TextView)findViewById(R.id.filter_select_view_item_text);
    }
    
    @Override   
    protected void onFinishInflate()
    {   
    	initialize();
    }      
    
    /**
     * The button is cleared first so it never draws a bitmap that has already been recycled.
     */
    public void recycleImage()
    {
    	if(_Image!=null)
    	{
    		_ImageButton.setImageBitmap(null);
    		_Image.recycle();
    	}
    }
    
    public void setImage(Bitmap a_Bitmap)
    {
    	_Image = a_Bitmap;
    	_ImageButton.setImageBitmap(a_Bitmap);
    }
    
    public void setName(String a_Name)
    {
    	_NameView.setText(a_Name);
    	_ImageButton.setTag(a_Name);
    }
	
    public void destroy()
    {
    	// setImage must have been called before this, because _Image is used here without a null
    	// check.
    	_Image.recycle();
    	_ImageButton.setTag(null);
    	
		DataManager.unBindResources(this);
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener a_Listener)
    {
    	_ImageButton.setOnClickListener(a_Listener);
    }
}
