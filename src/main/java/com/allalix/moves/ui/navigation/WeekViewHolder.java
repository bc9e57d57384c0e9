package com.allalix.moves.ui.navigation;

import android.support.v7.widget.RecyclerView;

/**
 * The WeekRowView is the item view itself, built in code without inflation.
 */
final class WeekViewHolder extends RecyclerView.ViewHolder {

	public final WeekRowView weekView;

	public WeekViewHolder(WeekRowView weekView) {
		super(weekView);
		this.weekView = weekView;
	}
}
