/*
 * When the broadcast arrives and tracking is enabled in the profile, resets the step counter and
 * then starts the collector if it is not running. Otherwise it leaves activation to
 * CollectorActivationScheduler. In both cases the upsell is rescheduled.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectorActivationScheduler;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.service.LocationServiceUpsellService;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if(ProfileStore.getInstance().isTrackingEnabled()) {
			CollectorState.getInstance().resetStepCounter();
			CollectorService.startCollectorIfNotRunning(true);
		} else {
            CollectorActivationScheduler.scheduleIfNeeded();
        }
        LocationServiceUpsellService.rescheduleUpsell();
    }
}
