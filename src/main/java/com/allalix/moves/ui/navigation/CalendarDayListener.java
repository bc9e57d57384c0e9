/*
 * Opens the summary for a tapped day only if it falls between the first-use time and the next
 * local midnight, both ends inclusive; other taps are ignored. The calendar's context must be a
 * SummaryActivity for the cast.
 */
package com.allalix.moves.ui.navigation;

import com.allalix.moves.ui.phone.SummaryActivity;

import org.joda.time.DateTime;

class CalendarDayListener implements DayTapCallback {
	final CalendarAdapter adapter;

	CalendarDayListener(CalendarAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onDayTapped(DateTime date) {
		if (date.compareTo(adapter.startDate) < 0 ||
				date.compareTo(adapter.endDate) > 0) {
			return;
		}
		((SummaryActivity) adapter.calendarView.getContext())
				.animateToSummary(date.toDate());
	}
}
