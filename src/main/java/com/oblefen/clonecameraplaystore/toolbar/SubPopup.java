/*
 * Base view for a popup opened from a toolbar. After XML inflation it runs initialize(), which is
 * empty here for subclasses to override. dismiss() releases its resources through DataManager and
 * then detaches it from its parent.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oblefen.clonecameraplaystore.DataManager;

public class SubPopup extends FrameLayout {
	/**
	 * Kept from whichever constructor ran, so subclasses can use the creating Context.
	 */
	Context _context = null;
	
	public SubPopup(Context context) {
		super(context);
		_context = context;
	}

	public SubPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
     * Initializes the sub popup.
     */
	protected void initialize() {
    }
    
	public void dismiss(){
		ViewGroup oParent = (ViewGroup) this.getParent();
        //unbind properties.
        DataManager.unBindResources(this);
		// Resources are unbound even when the popup was never attached; only the removal is
		// skipped.
		if( oParent != null ){
			oParent.removeView(this);
		}
	}
	
    /**
     * For registering the initialize() method when finishing inflater job.
     */
	@Override
    public void onFinishInflate(){
    	initialize();
    }
	/////////////////////////////////////////////////////////////////////////////////////////////

}
