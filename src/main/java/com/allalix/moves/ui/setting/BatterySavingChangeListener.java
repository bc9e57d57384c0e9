/*
 * Preference change listener that stores the battery-saving switch's new value in the fragment's
 * ProfileStore.
 */
package com.allalix.moves.ui.setting;

import android.support.v7.preference.Preference;

class BatterySavingChangeListener implements Preference.OnPreferenceChangeListener {

    final NormalPreferenceFragment fragment;

    BatterySavingChangeListener(NormalPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) { // toggle check box
        // Anything but Boolean.TRUE, including null, is stored as disabled. Returning true lets
        // the switch keep its new state.
        fragment.userStore.setBatterySavingEnabled(Boolean.TRUE.equals(newValue));
        return true;
    }
}
