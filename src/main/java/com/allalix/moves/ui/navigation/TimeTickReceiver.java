/*
 * Refreshes the navigation view on each system minute tick, so the month range and end date follow
 * the clock past midnight.
 */
package com.allalix.moves.ui.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TimeTickReceiver extends BroadcastReceiver {

	final NavigationView view;

	TimeTickReceiver(NavigationView view) {
		this.view = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		view.refresh();
	}
}
