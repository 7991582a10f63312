/*
 * Runs the tutorial screen: a scrolling menu of nine guide buttons, and, on a tap, a
 * HorizontalPager laid over the hidden menu that holds one TutorialContent page per index of that
 * guide. Pages call back into onTutorialPrevClicked and onTutorialNextClicked to move the pager. A
 * screen-switch listener raises a PurchasePopup when an unpurchased guide other than guide 1
 * reaches its second page. Back, home and the system back key unwind in order: popup first, then
 * pager back to menu, then MainActivity. The purchase flag is read from DataManager at creation
 * and again whenever the popup closes.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.Log;

public class TutorialMenu extends CCActivity{

	Context _context = null;
	
	TutorialMenu _this = null;
	
	/**
	 * Non-null only while a guide's pages are shown; backToMenu removes it from the container and
	 * resets it to null.
	 */
	HorizontalPager _detailScroll = null;
	
	PurchasePopup _popup = null;
	boolean _hasPurchased = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_main);
		_context = getApplicationContext();
		_this = this;
		_hasPurchased = DataManager.sharedManager().isUnlockedTutorial();
		
		
		ImageButton btnHome = (ImageButton)findViewById(R.id.tutorial_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialMenu.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.tutorial_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The menu is invisible exactly while a guide is open, so this button closes the
				// guide first and leaves the activity only from the menu.
				ScrollView menu = (ScrollView)findViewById(R.id.tutorialMenuScroll);
				if( menu.isShown() == false )
					backToMenu();
				else
					backToMain();
				
			}
		});		
		
		View.OnClickListener onTutorialClicked = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d( "tag "+v.getTag() );
				// setTag stored an Integer, so toString and parseInt recover the guide number 1 to
				// 9.
				int tag = Integer.parseInt(v.getTag().toString());
				loadTutorialDetail(tag);				
			}
		};
		
		ImageButton btnTuto1 = (ImageButton)findViewById(R.id.btn_tutorial_1);
		
		ImageButton btnTuto2 = (ImageButton)findViewById(R.id.btn_tutorial_2);
		ImageButton btnTuto3 = (ImageButton)findViewById(R.id.btn_tutorial_3);
		ImageButton btnTuto4 = (ImageButton)findViewById(R.id.btn_tutorial_4);
		ImageButton btnTuto5 = (ImageButton)findViewById(R.id.btn_tutorial_5);
		ImageButton btnTuto6 = (ImageButton)findViewById(R.id.btn_tutorial_6);
		ImageButton btnTuto7 = (ImageButton)findViewById(R.id.btn_tutorial_7);
		ImageButton btnTuto8 = (ImageButton)findViewById(R.id.btn_tutorial_8);
		ImageButton btnTuto9 = (ImageButton)findViewById(R.id.btn_tutorial_9);
		
		btnTuto1.setTag(1);
		btnTuto2.setTag(2);
		btnTuto3.setTag(3);
		btnTuto4.setTag(4);
		btnTuto5.setTag(5);
		btnTuto6.setTag(6);
		btnTuto7.setTag(7);
		btnTuto8.setTag(8);
		btnTuto9.setTag(9);
		
		btnTuto1.setOnClickListener(onTutorialClicked);
		btnTuto2.setOnClickListener(onTutorialClicked);
		btnTuto3.setOnClickListener(onTutorialClicked);
		btnTuto4.setOnClickListener(onTutorialClicked);
		btnTuto5.setOnClickListener(onTutorialClicked);
		btnTuto6.setOnClickListener(onTutorialClicked);
		btnTuto7.setOnClickListener(onTutorialClicked);
		btnTuto8.setOnClickListener(onTutorialClicked);
		btnTuto9.setOnClickListener(onTutorialClicked);
	}
	
	private void backToMenu() {
		//show the menu again and drop the detail pager
		ScrollView menu = (ScrollView)findViewById(R.id.tutorialMenuScroll);
		menu.setVisibility(View.VISIBLE);
		_detailScroll.removeAllViews();
		
		RelativeLayout container = (RelativeLayout)findViewById(R.id.tutorialCotainer);
		container.removeView(_detailScroll);
		// Clearing the field lets onBackPressed tell, by a null check, that no guide is open.
		_detailScroll = null;
	}
	
	private void backToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		
		finish();
	}
	protected void loadTutorialDetail(int guide) {
		
		RelativeLayout v = (RelativeLayout)findViewById(R.id.tutorialCotainer);

		ScrollView menu = (ScrollView)findViewById(R.id.tutorialMenuScroll);
		menu.setVisibility(View.INVISIBLE);

		// The pager takes the menu's layout params so it covers the same area. It receives pages 1
		// through getMaxIndex(guide) in order, so screen n-1 shows page n.
		_detailScroll = new HorizontalPager(getApplicationContext());
		
		_detailScroll.setLayoutParams(menu.getLayoutParams());
		v.addView(_detailScroll);
		
		for( int i=1; i<=getMaxIndex(guide); ++i ) {
			TutorialContent contents = new TutorialContent(getApplicationContext(), this, guide, i);
			_detailScroll.addView(contents);
			}
		final int selectedGuide = guide;
		_detailScroll.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
			
			@Override
			public void onScreenSwitched(int screen) {

				Log.i("pagin to :"+screen);
				// only the first guide can be browsed beyond its first page without purchase
				if( _hasPurchased == false && selectedGuide != 1 && screen == 1 ) {
					showPurchasePopup();
				}
			}
		});
	}
	
	public void preparePage(int guide) {
		// Adds at most three pages (the previous guide's last page, then pages 1 and 2 of this
		// guide) and selects screen - 1. With guide 3, screen goes -1, 0, 1, 2, and screen 1
		// (guide 3 page 1) is shown. With guide 1 no previous page is added, screen ends at 1, and
		// screen 0 is shown.
		int prvGuide = guide - 1;
		int screen = -1;
		
		if (prvGuide > 0) {
			int prvIndex = getMaxIndex(prvGuide);
			TutorialContent content0 = new TutorialContent(getApplicationContext(), this, prvGuide, prvIndex);
			_detailScroll.addView(content0);
			++screen;
		}
		
		TutorialContent content1 = new TutorialContent(getApplicationContext(), this, guide, 1);
		_detailScroll.addView(content1);
		++screen;
		
		int nextIndex = 2;
		TutorialContent content2 = new TutorialContent(getApplicationContext(), this, guide, nextIndex);
		_detailScroll.addView(content2);
		++screen;
		
		_detailScroll.setCurrentScreen(screen - 1, false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Gives the page count per guide. Any guide outside 1 to 9 logs an error and returns 0, so
	 * loadTutorialDetail's loop adds no pages.
	 */
	public static int getMaxIndex( int guide ) {
		switch (guide) {
		case 1:
			return 5;
		case 2:
			return 5;
		case 3:
			return 5;
		case 4:
			return 7;
		case 5:
			return 7;
		case 6:
			return 7;
		case 7:
			return 7;
		case 8:
			return 5;
		case 9:
			return 5;
		default:
			Log.e("Invalid Guide");
			break;
		}
		
		return 0;
	}
	
	public void onTutorialPrevClicked(int guide, int index) {
		Log.i("Prev index:"+index);
		if( index > 1 ) {
			// Pages are 1-based and screens 0-based, so a page sits on screen index-1 and the
			// previous page on index-2. From page 3, for example, the pager moves to screen 1.
			_detailScroll.setCurrentScreen(index-1-1, true);
		}
	}
	public void onTutorialNextClicked(int guide, int index) {
		Log.i("Next index:"+index);
		if( index < getMaxIndex(guide) ) {
			// From page 3, the next page 4 is on screen 3; on the last page nothing happens.
			_detailScroll.setCurrentScreen(index+1-1, true);
		}
	}
	
	private void showPurchasePopup() {
		// The popup is created only when none is open, so repeated swipes do not stack popups,
		// while the pager still returns to screen 0 every time.
		if (_popup == null) {
			Log.i("showPurchasePopup");
			RelativeLayout l = (RelativeLayout)findViewById(R.id.tutorial_container);
			_popup = new PurchasePopup(_context, this);
			_popup.setOnPopupCloseListener(new PurchasePopup.PurchasePopupCloseListener() {
				
				@Override
				public void onPopupClosed() {
					// Rereading the unlock state lets a purchase made in the popup open the
					// remaining pages without leaving the screen.
					_hasPurchased = DataManager.sharedManager().isUnlockedTutorial();
					_popup = null;
				}
			});
			l.addView(_popup);
		}
		
		// Snaps back to the guide's first page so the locked second page is not left showing.
		_detailScroll.setCurrentScreen(0, true);
	}

	@Override
	public void onBackPressed() {
		// Checking getParent as well means a popup already detached from the layout falls through
		// to the pager check.
		if ((_popup != null) && (_popup.getParent() != null)) {
			_popup.close();
			_popup = null;
		}
		else {
			if ((_detailScroll != null) && (_detailScroll.getParent() != null)) {
				backToMenu();
			}
			else {
				backToMain();
			}
		}
	}
}
