/*
 * Forwards every broadcast it receives to CollectorActivationScheduler.resumeOnCharge and does
 * nothing else.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.CollectorActivationScheduler;

public class PowerConnectedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        CollectorActivationScheduler.resumeOnCharge();
	}
}
