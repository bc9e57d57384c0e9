/*
 * Shows the calorie settings: a calorie counter switch, a total-calories bubble switch that
 * appears only while the counter is on, and a details entry that opens the personal details page.
 * The change listeners write straight to ProfileStore, and onResume reloads the switch states and
 * the details summary from the stored settings.
 */
package com.allalix.moves.ui.setting.calorie;

import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;

public class CalorieSettingsFragment extends PreferenceFragment {

    /**
     * Package-private so the toggle listeners can save through it.
     */
    ProfileStore appSettings;
	private UserAttributes profile;
    private SwitchPreference calorieCounterPref;
    private SwitchPreference totalBubblePref;
    private Preference yourDetailsPref;
    private PreferenceScreen screen;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.m_preferences_calorie_settings);
        setHasOptionsMenu(true);

        appSettings = ProfileStore.getInstance();
		profile = UserAttributes.getInstance();

        calorieCounterPref = (SwitchPreference) findPreference("calorieCounter");
        totalBubblePref = (SwitchPreference) findPreference("totalCaloriesBubble");
        yourDetailsPref = findPreference("yourDetails");

        calorieCounterPref.setOnPreferenceChangeListener(new CalorieCounterToggleListener(this));
        totalBubblePref.setOnPreferenceChangeListener(new TotalBubbleToggleListener(this));
        yourDetailsPref.setOnPreferenceClickListener(new YourDetailsClickListener(this));

        // screen must be set before updateTotalBubbleVisibility, which adds or removes through it.
        screen = getPreferenceScreen();
        // Hides the bubble switch at creation if calories are currently disabled.
        updateTotalBubbleVisibility(appSettings.isCalorieEnabled());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The info item's action is handled by the host activity.
        menu.findItem(R.id.m_menu_item_info).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.m_calories_nux_fragment_title);

        final boolean caloriesEnabled = appSettings.isCalorieEnabled();

        // Re-applied on resume from the stored flag, which other pages can change.
        updateTotalBubbleVisibility(caloriesEnabled);

        final boolean initialStatus = caloriesEnabled;
        calorieCounterPref.setChecked(initialStatus);
        totalBubblePref.setChecked(appSettings.isCalorieBubbleEnabled());
        // The details summary text comes from the profile.
        final String summary = profile.getSummary();
        yourDetailsPref.setSummary(summary);
    }

    /**
     * Called by CalorieCounterToggleListener before the new flag is saved, and also on creation
     * and resume.
     */
    final void updateTotalBubbleVisibility(boolean active) {
        if (active) {
            screen.addPreference(totalBubblePref);
        } else {
            screen.removePreference(totalBubblePref);
        }
    }
}
