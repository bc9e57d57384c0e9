/*
 * Saves the total-calories bubble switch state to ProfileStore; a null or non-Boolean value counts
 * as off, and returning true keeps the switch change.
 */
package com.allalix.moves.ui.setting.calorie;

import android.support.v7.preference.Preference;

class TotalBubbleToggleListener implements Preference.OnPreferenceChangeListener {

    final CalorieSettingsFragment owner;

    TotalBubbleToggleListener(CalorieSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean active = Boolean.TRUE.equals(newValue);
        owner.appSettings.setCalorieBubbleEnabled(active);
        return true;
    }
}
