package com.oblefen.clonecameraplaystore.popup;

import android.view.View;

public abstract class  PopupDialogListener {
	
	/**
	 * 예 버튼 클릭시 이벤트 처리
	 */
	public abstract void onYesBtnClicked(View arg0);

	
	/**
	 * 아니오 버튼 클릭시 이벤트 처리
	 */
	public abstract void onNoBtnClicked(View arg0);
	
}
