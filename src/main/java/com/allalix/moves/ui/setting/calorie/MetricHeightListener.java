/*
 * Stores a picked height in centimetres on the profile and refreshes the height summary.
 */
package com.allalix.moves.ui.setting.calorie;

class MetricHeightListener implements IntSelectionListener {

    final CaloriePersonalDetailsFragment owner;

    MetricHeightListener(CaloriePersonalDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onValuePicked(int cm) {
        owner.profile.setHeightCm(cm);
        owner.refreshSummary("height");
    }
}
