package com.allalix.moves.collector.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmReceiver
 * forwards received broadcasts to {@link ManagerService}.
 * 
 */
public class ManagerService$AlarmReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// forward intent to the wake lock intent service
		ManagerService.startWakeful(context,
				new Intent(intent)
					.setClass(context, ManagerService.class));
	}

}
