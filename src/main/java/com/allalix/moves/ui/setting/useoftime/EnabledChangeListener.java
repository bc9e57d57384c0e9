/*
 * Reacts to the on/off switch of one use-of-time tab. It shows or hides the place rows, stores the
 * new flag through the tab's setting, and starts a background analysis only when the switch is
 * turned on.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.os.AsyncTask;
import android.support.v7.preference.Preference;

class EnabledChangeListener implements Preference.OnPreferenceChangeListener {
    final UseOfTimeSettingsFragment fragment;

    EnabledChangeListener(UseOfTimeSettingsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Boolean.TRUE.equals treats a null or non-Boolean value as false, so the tab is disabled
        // in that case.
        final boolean enabled = Boolean.TRUE.equals(value);

        fragment.updateVisibility(enabled);

        if (enabled) {
            // The serial executor runs one task at a time, so analyses started by repeated toggles
            // run one after another and never overlap.
            new SettingsUpdateTask(EnabledChangeListener.this)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        fragment.setting.setEnabled(enabled);

        // Returning true lets the switch keep its new checked state.
        return true;
    }
}
