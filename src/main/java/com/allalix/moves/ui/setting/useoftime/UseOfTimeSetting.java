/*
 * Base for the per-tab use-of-time settings. It holds the string resources a tab shows and
 * declares the enabled flag that each subclass maps to one flag of the manager.
 */
package com.allalix.moves.ui.setting.useoftime;

abstract class UseOfTimeSetting {
    final UseOfTimeSettingsFragment fragment;
    /**
     * Used as the activity title in the fragment's onResume; titleRes labels the switch and
     * summaryRes labels the hint row.
     */
    public final int activityTitleRes;
    public final int titleRes;
    public final int summaryRes;

    public UseOfTimeSetting(UseOfTimeSettingsFragment fragment, int activityTitleRes, int titleRes, int summaryRes) {
        this.fragment = fragment;
        this.activityTitleRes = activityTitleRes;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
    }

    abstract boolean isEnabled();
    abstract void setEnabled(boolean enable);
}
