/*
 * Settings screen for one use-of-time tab (work, home or commute), chosen by an integer type
 * argument. onCreate loads shared preferences from XML and picks the UseOfTimeSetting subclass
 * that supplies the texts and reads or writes the tab's flag. It also wires the listeners for the
 * switch and the two place rows. onResume syncs the switch with the stored flag and, while the tab
 * is enabled, shows only the place rows that tab uses.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.app.Activity;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.ui.setting.LoadingPreference;

public class UseOfTimeSettingsFragment extends PreferenceFragment {

	// Values of the "type" argument
	private static final int TAB_AT_WORK = 1;
	private static final int TAB_AT_HOME = 2;
	private static final int TAB_COMMUTE = 3;

	private int settingsType;

	private SwitchPreference enabledPreference;
	private Preference hintPreference;
	private LoadingPreference workPreference;
        private LoadingPreference homePreference;
        
        /**
         * Shared manager holding the three flags; the settings and SettingsUpdateTask reach it
         * through this field.
         */
        final UseOfTimeManager userSettings = UseOfTimeManager.getInstance();
	/**
	 * Set in onCreate from the type, which must be 1, 2 or 3, because the code after the switch
	 * uses it without a check.
	 */
	UseOfTimeSetting setting;
        /**
	 * Returns the settings fragment for the given use-of-time type.
	 */
	public static UseOfTimeSettingsFragment newInstance(int type) {
		UseOfTimeSettingsFragment fragment = new UseOfTimeSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Sets up the preferences for the type given in the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same XML serves all three tabs, and the per-tab texts are set after the switch.
		addPreferencesFromResource(R.xml.m_preferences_use_of_time_main);
		
		Bundle args = getArguments();
		settingsType = args.getInt("type");
		
		switch(settingsType) {
		case TAB_AT_WORK:
			setting = new UseOfTimeWorkSetting(this, 
					R.string.m_preferences_time_at_work_title,
					R.string.m_preferences_use_of_time_work_title,
					R.string.m_preferences_use_of_time_work_hint);
			break;
		case TAB_AT_HOME:
			setting = new UseOfTimeHomeSetting(this,
					R.string.m_preferences_time_at_home_title,
					R.string.m_preferences_use_of_time_home_title,
					R.string.m_preferences_use_of_time_home_hint);
			break;
		case TAB_COMMUTE:
			setting = new UseOfTimeCommuteSetting(this,
					R.string.m_preferences_commute_time_title,
					R.string.m_preferences_use_of_time_commute_title,
					R.string.m_preferences_use_of_time_commute_hint);
		default:
			break;
		}
		
		enabledPreference = (SwitchPreference) findPreference("enabled");
		hintPreference = findPreference("hint");
		workPreference = (LoadingPreference) findPreference("work");
		homePreference = (LoadingPreference) findPreference("home");
		
		// The switch title and the hint summary come from the chosen tab setting.
		enabledPreference.setTitle(setting.titleRes);
		hintPreference.setSummary(setting.summaryRes);
		
		enabledPreference.setOnPreferenceChangeListener(new EnabledChangeListener(this));
		workPreference.setOnPreferenceClickListener(new WorkPlaceClickListener(this));
		homePreference.setOnPreferenceClickListener(new HomePlaceClickListener(this));
	}
	
	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		// Unused
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean enabled;
		
		final Activity activity = getActivity();
		// Set on each resume, not in onCreate, so it is reapplied whenever this fragment returns.
		activity.setTitle(setting.activityTitleRes);
		
		enabled = setting.isEnabled();
                
		// setChecked does not call the change listener, so syncing the switch here starts no
		// analysis.
		enabledPreference.setChecked(enabled);
                
		updateVisibility(enabled);
		
	}

	/**
	 * The home row shows for the home and commute tabs, and the work row for the work and commute
	 * tabs, but neither shows while the tab is disabled. An enabled commute tab shows both rows,
	 * and a disabled work tab shows none.
	 */
	void updateVisibility(boolean enabled) {
		homePreference.setVisible(enabled 
				&& (settingsType == TAB_AT_HOME || settingsType == TAB_COMMUTE));
		workPreference.setVisible(enabled 
				&& (settingsType == TAB_AT_WORK || settingsType == TAB_COMMUTE));
	}

	/**
	 * Toggles the progress indicators on both place rows, whether the rows are visible or not;
	 * SettingsUpdateTask shows them before the analysis and hides them afterwards.
	 */
	final void showPlacePreferences() {
		workPreference.setProgressVisibility(View.VISIBLE);
		homePreference.setProgressVisibility(View.VISIBLE);
	}

	final void hidePlacePreferences() {
		workPreference.setProgressVisibility(View.GONE);
		homePreference.setProgressVisibility(View.GONE);
	}
}
