package com.oblefen.clonecameraplaystore;

import android.content.Context;

public class DrawImageView extends TouchImageView {
	public interface DrawImageViewListenr {
		void DrawImageView_onTouchUp();
	}

	public PVProgressBar _pTargetProgress = null;

	public DrawImageView(Context context) {
		super(context);
	}

	public void setListener(DrawImageViewListenr a_Listener) {
	}

	public void setSize(int width, int height) {
	}

	public void setBrushMode(boolean brush) {
	}

	public void undoCycle() {
	}

	public void undoAll() {
	}

	public void reloadDrawMask(int idx) {
	}

	public void saveMask() {
	}

	public void releaseResources() {
	}
}
