/*
 * Click listener that asks the hosting FragmentHostActivity to show "commute_time".
 * SettingsActivity.createFragment maps that key to UseOfTimeSettingsFragment with argument 3.
 */
package com.allalix.moves.ui.setting;

import android.support.v7.preference.Preference;

import com.allalix.moves.base.FragmentHostActivity;

class CommuteTimeClickListener implements Preference.OnPreferenceClickListener {

    final NormalPreferenceFragment fragment;

    CommuteTimeClickListener(NormalPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The cast assumes the fragment's activity is a FragmentHostActivity; any other host throws
     * ClassCastException.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((FragmentHostActivity) fragment.getActivity()).showFragment("commute_time");
        return true;
    }
}
