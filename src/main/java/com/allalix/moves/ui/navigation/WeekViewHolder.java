package com.allalix.moves.ui.navigation;

import android.support.v7.widget.RecyclerView;

/**
 * The CalendarWeekView is the item view itself, built in code without inflation.
 */
final class WeekViewHolder extends RecyclerView.ViewHolder {

	public final CalendarWeekView weekView;

	public WeekViewHolder(CalendarWeekView weekView) {
		super(weekView);
		this.weekView = weekView;
	}
}
