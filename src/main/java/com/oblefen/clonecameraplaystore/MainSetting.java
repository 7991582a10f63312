/*
 * Settings panel inflated from main_setting with four switches bound to flags in the DataManager
 * shared manager. Each switch is first set from the stored value, then given one shared listener
 * that writes every toggle back through the matching setter, chosen by view id; a close button
 * detaches the panel from its parent.
 */
package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class MainSetting extends RelativeLayout {

	public MainSetting(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.main_setting, this);
		}
		initialize();
	}

	private void initialize() {
		// Clickable so taps on the panel do not reach views beneath it.
		setClickable(true);

		final DataManager data = DataManager.sharedManager();
		CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				switch (button.getId()) {
				case R.id.main_setting_grid:
					data.setGridOn(isChecked);
					break;
				case R.id.main_setting_sound:
					data.setSoundOn(isChecked);
					break;
				case R.id.main_setting_guide:
					data.setGuideOn(isChecked);
					break;
				case R.id.main_setting_resolution:
					data.setOptmzResolution(isChecked);
					break;
				}
			}
		};
		initSwitch(R.id.main_setting_grid, data.isGridOn(), switchListener);
		initSwitch(R.id.main_setting_sound, data.isSoundOn(), switchListener);
		initSwitch(R.id.main_setting_guide, data.isGuideOn(), switchListener);
		initSwitch(R.id.main_setting_resolution, data.isOptmzResolution(), switchListener);

		findViewById(R.id.main_setting_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/**
	 * The view for id must be a CompoundButton in main_setting, or the cast or call fails.
	 */
	private void initSwitch(int id, boolean on, CompoundButton.OnCheckedChangeListener listener) {
		CompoundButton button = (CompoundButton)findViewById(id);
		// Checked before the listener is attached, so loading the stored value does not write it
		// back.
		button.setChecked(on);
		button.setOnCheckedChangeListener(listener);
	}

	public void close() {
		((ViewGroup)getParent()).removeView(this);
	}
}
