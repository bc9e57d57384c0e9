/*
 * Opens the personal details page when the details preference is clicked, through the host
 * FragmentHostActivity; returning true marks the click handled.
 */
package com.allalix.moves.ui.setting.calorie;

import android.support.v7.preference.Preference;

import com.allalix.moves.base.FragmentHostActivity;

class YourDetailsClickListener implements Preference.OnPreferenceClickListener {

    final CalorieSettingsFragment owner;

    YourDetailsClickListener(CalorieSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((FragmentHostActivity) owner.getActivity()).showFragment("personal_details");
        return true;
    }
}
