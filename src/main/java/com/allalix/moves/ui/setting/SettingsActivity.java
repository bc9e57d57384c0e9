/*
 * Hosts the settings screens as fragments, with createFragment mapping string keys to fragment
 * instances. On a fresh start it shows "normal_preference". NormalPreferenceFragment's click
 * listeners then call showFragment with "time_at_work", "time_at_home" or "commute_time".
 */
package com.allalix.moves.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import com.allalix.moves.R;
import com.allalix.moves.base.FragmentHostActivity;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.setting.useoftime.PlaceListFragment;
import com.allalix.moves.ui.setting.useoftime.UseOfTimeSettingsFragment;

public class SettingsActivity extends FragmentHostActivity {

    private static final String logTag = LogHelper.tagFor(SettingsActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setIcon(R.drawable.m_ic_actionbar_dark);
            actionBar.setDisplayUseLogoEnabled(false);
        }
        
        // On recreation the fragment manager restores the shown fragment and its back stack.
        if (savedInstanceState == null) {
            showFragment("normal_preference");
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Step detection is started here and stopped in onPause, so it only runs while this
		// activity is in the foreground.
		StepDetectorManager.startStepDetection();
	}

    @Override
    public void onPause() {
		// Stopped before super.onPause, the reverse of onResume, where it starts after
		// super.onResume.
		StepDetectorManager.stopStepDetection();
        super.onPause();
    }

	@Override
	@Nullable
	protected Fragment createFragment(String type) {
		PreferenceFragment fragment;
		switch(type) {
			case "normal_preference":
				fragment = new NormalPreferenceFragment();
				break;
			case "time_at_work":
				fragment = UseOfTimeSettingsFragment.newInstance(1);
				break;
			case "time_at_home":
				fragment = UseOfTimeSettingsFragment.newInstance(2);
				break;
			case "commute_time":
				fragment = UseOfTimeSettingsFragment.newInstance(3);
				break;
			case "work_place":
				fragment = PlaceListFragment.newInstance("work");
				break;
			case "home_place":
				fragment = PlaceListFragment.newInstance("home");
				break;
			default:
				LogHelper.logErrorMessage(logTag, "Unrecognized fragment for settings activity");
				fragment = null;
				break;
		}

		return fragment;
	}
}
