package com.oblefen.clonecameraplaystore.navigationbar;

public interface NavigationBarListener {
	/**
	 * Navigation Button의 클릭을 처리한다. true를 return했을 경우에는 메세지 소비, false를 return 하면 메세지 전파
	 * @param a_eNaviBtn
	 * @return
	 */
	abstract boolean onNavigationBtnClicked(NavigationBar.E_NAVIGATION_BAR_BTN a_eNaviBtn);

}
