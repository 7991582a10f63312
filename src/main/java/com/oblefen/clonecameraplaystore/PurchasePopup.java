/*
 * Translucent overlay inflated from purchase_popup and sized to fill its parent. Buy starts a
 * purchase through a CCMiIapHelper bound to the given TutorialMenu; close, from its button or a
 * caller, removes the overlay and then tells the optional close listener.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class PurchasePopup extends RelativeLayout {
	public interface PurchasePopupCloseListener {
		void onPopupClosed();
	}

	Context _context = null;

	PurchasePopupCloseListener _closeListener = null;

	public PurchasePopup(Context context, final TutorialMenu menu) {
		super(context);

		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.purchase_popup, this);
		}
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Black with alpha 0xB0 (176 of 255, about 69%), so the screen beneath stays faintly
		// visible.
		setBackgroundColor(0xB0000000);
		// the tutorial below takes no touch while the popup is up
		setClickable(true);

		ImageButton btnBuy = (ImageButton)findViewById(R.id.purchase_buy);
		btnBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new helper is made on each tap.
				new CCMiIapHelper(_context, menu).purchaseTutorial();
			}
		});

		ImageButton btnClose = (ImageButton)findViewById(R.id.purchase_close);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void setOnPopupCloseListener(PurchasePopupCloseListener listener) {
		_closeListener = listener;
	}

	public void close() {
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);

		// Called after removal, so the listener sees the overlay already detached.
		if (_closeListener != null)
			_closeListener.onPopupClosed();
	}
}
