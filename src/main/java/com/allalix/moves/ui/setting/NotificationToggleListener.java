/*
 * Reacts to the daily notification switch by posting the matching change to the application's
 * shared handler to run later.
 */
package com.allalix.moves.ui.setting;

import android.support.v7.preference.Preference;

import com.allalix.moves.MovesApplication;

class NotificationToggleListener implements Preference.OnPreferenceChangeListener {

    final NormalPreferenceFragment owner;

    NotificationToggleListener(NormalPreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean enable = (boolean) newValue;
        // The change runs 200 ms after the toggle, and returning true lets the preference keep the
        // new value.
        MovesApplication.getHandler().postDelayed(
                new NotificationToggleTask(this, enable), 200);
        return true;
    }
}
