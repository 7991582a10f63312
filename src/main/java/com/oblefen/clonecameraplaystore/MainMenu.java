/*
 * Menu panel inflated from main_menu whose six buttons share one click listener that dispatches on
 * view id. Four buttons open fixed addresses from PVConstants with ACTION_VIEW, the mail button
 * starts a mailto ACTION_SENDTO, and close detaches the panel from its parent; every intent starts
 * from the activity passed in.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MainMenu extends RelativeLayout {

	Activity _activity = null;

	public MainMenu(Context context, Activity activity) {
		super(context);
		_activity = activity;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.main_menu, this);
		}
		initialize();
	}

	private void initialize() {
		// A clickable panel consumes taps, so views beneath it get none while it is shown.
		setClickable(true);

		OnClickListener btnListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		int[] buttons = { R.id.main_menu_home, R.id.main_menu_facebook, R.id.main_menu_twitter,
				R.id.main_menu_rate, R.id.main_menu_mail, R.id.main_menu_close };
		for (int id : buttons) {
			// Each id must exist in main_menu, or findViewById returns null here.
			findViewById(id).setOnClickListener(btnListener);
		}
	}

	private void onButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.main_menu_home:
			openUri(PVConstants.CLONE_CAMERA_HOME_URL);
			break;
		case R.id.main_menu_facebook:
			openUri(PVConstants.CLONE_CAMERA_FACEBOOK_URL);
			break;
		case R.id.main_menu_twitter:
			openUri(PVConstants.CLONE_CAMERA_TWITTER_URL);
			break;
		case R.id.main_menu_rate:
			openUri(PVConstants.STAR_RATE_URL);
			break;
		case R.id.main_menu_mail:
			_activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + PVConstants.EMAIL_ADDRESS)));
			break;
		case R.id.main_menu_close:
			close();
			break;
		}
	}

	private void openUri(String uri) {
		// startActivity throws ActivityNotFoundException when no installed app handles the intent.
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Needs the panel to be attached to a ViewGroup.
	 */
	public void close() {
		((ViewGroup)getParent()).removeView(this);
	}
}
