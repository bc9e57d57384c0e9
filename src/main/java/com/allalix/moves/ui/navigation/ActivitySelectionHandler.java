/*
 * Wires the activity button to the navigation view: a new selection filters the calendar and shows
 * that code's hint, and each finger lift schedules the hint to fade.
 */
package com.allalix.moves.ui.navigation;

class ActivitySelectionHandler implements ActivitySelectionListener {
	final NavigationView navigationView;

	ActivitySelectionHandler(NavigationView view) {
		navigationView = view;
	}

	@Override
	public void onActivitySelected(String activityType) {
		navigationView.calendarView.setActivityType(activityType);
		navigationView.showHint(activityType);
	}

	@Override
	public void onActivityConfirmed(String activityType) {
		navigationView.scheduleHintHide();
	}
}
