/*
 * Binds the home tab's switch to the at-home flag kept by the use-of-time manager.
 */
package com.allalix.moves.ui.setting.useoftime;

class UseOfTimeHomeSetting extends UseOfTimeSetting {
    final UseOfTimeSettingsFragment fragment;

    UseOfTimeHomeSetting(UseOfTimeSettingsFragment fragment, int activityTitleRes, int titleRes, int summaryRes) {
        super(fragment, activityTitleRes, titleRes, summaryRes);
        this.fragment = fragment;
    }

    @Override
    boolean isEnabled() {
        // Read in the fragment's onResume to set the switch.
        return fragment.userSettings.isAtHome();
    }

    @Override
    void setEnabled(boolean enabled) {
        // Written by EnabledChangeListener each time the switch changes.
        fragment.userSettings.setAtHome(enabled);
    }
}
