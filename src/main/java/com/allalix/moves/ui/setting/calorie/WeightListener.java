/*
 * Stores a picked weight, as kilograms in metric mode or in preferred units otherwise, following
 * the fragment's metricUnits, then refreshes the weight summary.
 */
package com.allalix.moves.ui.setting.calorie;

class WeightListener implements IntSelectionListener {

    final CaloriePersonalDetailsFragment owner;

    WeightListener(CaloriePersonalDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onValuePicked(int value) {
        if (owner.metricUnits) {
            owner.profile.setWeightKg(value);
        } else {
            owner.profile.setWeightInPreferredUnits(value);
        }
        owner.refreshSummary("weight");
    }
}
