/*
 * Click listener that asks the hosting FragmentHostActivity to show "time_at_home" and consumes
 * the click. SettingsActivity.createFragment turns that key into UseOfTimeSettingsFragment with
 * argument 2.
 */
package com.allalix.moves.ui.setting;

import android.support.v7.preference.Preference;

import com.allalix.moves.base.FragmentHostActivity;

class HomeTimeClickListener implements Preference.OnPreferenceClickListener {

    final NormalPreferenceFragment fragment;

    HomeTimeClickListener(NormalPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((FragmentHostActivity) fragment.getActivity()).showFragment("time_at_home");
        return true;
    }
}
