package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.widget.RelativeLayout;

public class PurchasePopup extends RelativeLayout {
	public interface PurchasePopupCloseListener {
		void onPopupClosed();
	}

	public PurchasePopup(Context context, TutorialMenu menu) {
		super(context);
	}

	public void setOnPopupCloseListener(PurchasePopupCloseListener listener) {
	}

	public void close() {
	}
}
