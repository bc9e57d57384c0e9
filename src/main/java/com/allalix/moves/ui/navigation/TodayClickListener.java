/*
 * Opens the summary for the current moment through the SummaryActivity when the today button is
 * clicked.
 */
package com.allalix.moves.ui.navigation;

import android.view.View;

import com.allalix.moves.ui.phone.SummaryActivity;

import java.util.Date;

class TodayClickListener implements View.OnClickListener {
	final NavigationView navigationView;
	final SummaryActivity activity;

	TodayClickListener(NavigationView navigationView, SummaryActivity activity) {
		this.navigationView = navigationView;
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.animateToSummary(new Date());
	}
}
