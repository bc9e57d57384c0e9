/*
 * Opens the work-place screen through the hosting activity when the work place row of the
 * use-of-time settings is tapped.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.support.v7.preference.Preference;

import com.allalix.moves.base.FragmentHostActivity;

class WorkPlaceClickListener implements Preference.OnPreferenceClickListener {
    final UseOfTimeSettingsFragment fragment;

    WorkPlaceClickListener(UseOfTimeSettingsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast requires the fragment to be hosted by a FragmentHostActivity; any other host
        // throws ClassCastException.
        final FragmentHostActivity activity = (FragmentHostActivity) fragment.getActivity();
        activity.showFragment("work_place");
        return true;
    }
}
