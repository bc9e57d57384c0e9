/*
 * Applies the calorie counter switch: it shows or hides the total-bubble preference first, then
 * saves the flag.
 */
package com.allalix.moves.ui.setting.calorie;

import android.support.v7.preference.Preference;

class CalorieCounterToggleListener implements Preference.OnPreferenceChangeListener {

    final CalorieSettingsFragment owner;

    CalorieCounterToggleListener(CalorieSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Boolean.TRUE.equals turns a null or non-Boolean value into false instead of failing.
        final boolean active = Boolean.TRUE.equals(newValue);
        owner.updateTotalBubbleVisibility(active);
        owner.appSettings.setCalorieEnabled(active);
        return true;
    }
}
