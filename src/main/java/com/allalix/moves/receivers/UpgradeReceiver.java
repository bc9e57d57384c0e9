/*
 * When tracking is enabled, starts the collector if it is not running. Unlike BootReceiver it
 * passes false, resets no step counter and schedules nothing.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.CollectorService;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(ProfileStore.getInstance().isTrackingEnabled()) {
            CollectorService.startCollectorIfNotRunning(false);
        }
    }
}
