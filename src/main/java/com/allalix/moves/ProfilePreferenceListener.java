/*
 * Once ProfileStore.registerListener adds it, marks the profile dirty whenever a changed key is
 * one affectsProfile accepts, such as metricSystem or an activityUnits key.
 */
package com.allalix.moves;

import android.content.SharedPreferences;

import com.allalix.moves.log.LogHelper;

class ProfilePreferenceListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ProfileStore profile;

    ProfilePreferenceListener(ProfileStore profile) {
        this.profile = profile;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean profileChange = profile.affectsProfile(key);
        if (profileChange) {
            if (ProfileStore.debug) {
                LogHelper.logDebug(ProfileStore.logTag,
                    "profile preference changed, marking dirty: " + key);
            }

            // Applying the shared editor also saves whatever else is staged on it.
            profile.editor.putBoolean("profile.isDirty", true).apply();
        }
    }
}
