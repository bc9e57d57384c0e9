/*
 * Refreshes the navigation view on each broadcast; NavigationView registers it for segment-table
 * changes with the local broadcast manager.
 */
package com.allalix.moves.ui.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SyncReceiver extends BroadcastReceiver {

	final NavigationView view;

	SyncReceiver(NavigationView view) {
		this.view = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		view.refresh();
	}
}
