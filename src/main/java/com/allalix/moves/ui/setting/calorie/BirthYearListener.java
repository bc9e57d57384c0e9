/*
 * Stores a year picked in the birth year dialog on the profile, then refreshes that preference's
 * summary.
 */
package com.allalix.moves.ui.setting.calorie;

class BirthYearListener implements IntSelectionListener {

    final CaloriePersonalDetailsFragment owner;

    BirthYearListener(CaloriePersonalDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onValuePicked(int year) {
        owner.profile.setBirthYear(year);
        owner.refreshSummary("birth_year");
    }
}
