/*
 * Abstract base for toolbar panels that apply an effect. Subclasses supply preProcess(), whose
 * false result stops the apply, and applyProcess(). They may also override initialize(), which
 * onFinishInflate() calls once the XML children exist. dismiss() closes sub popups, releases
 * resources through DataManager, then removes the panel from its parent.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblefen.clonecameraplaystore.DataManager;

public abstract class SubToolbar extends RelativeLayout{
	
	protected Context _context = null;
	
	/**
	 * Public and never assigned in this class, so it stays null until other code sets it.
	 */
	public RelativeLayout _container = null;
	
	//////////////////////////////////////////////////////////////////////////////
	
	public SubToolbar(Context context) {
		super(context);
		_context = context;
	}

	public SubToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
		_context = context;
    }
	
	public SubToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	
	/**
     * Initializes the sub toolbar.
     */
    public void initialize() {
    }   
    
    public void dismiss(){

    	closeAllSubPopup();
    	
    	ViewGroup oParent = (ViewGroup) this.getParent();
    	
    	// 메모리 해제 
		DataManager.unBindResources(this);

    	// Unlike SubPopup.dismiss there is no null check here, so the toolbar must have a parent
    	// when dismiss is called.
    	oParent.removeView(this);
    }
    
  ///////////////////////////////////////////////////////////////////////////////
    
    /**
     * For registering the initialize() method when finishing inflater job.
     */
    @Override
    public void onFinishInflate(){
    	initialize();
    }
    
  ///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Preprocess before apply the effect. 
     * @return  if false, then stop the applying. 
     */
    abstract boolean preProcess();
    
    /**
     * Apply the effect.
     */
    abstract public void applyProcess();

    /**
     * Does nothing by default; a subclass that opens sub popups can override it so that dismiss
     * closes them first.
     */
    public void closeAllSubPopup(){
    	
    }

}
