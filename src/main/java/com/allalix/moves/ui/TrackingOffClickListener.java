/*
 * Turns the item picked in the tracking-off list into a call on CollectorActivationScheduler, then
 * stops the collector service whatever was picked. The item index follows the order of the option
 * strings built by TrackingOffDialogFragment.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;
import android.text.format.DateUtils;

import com.allalix.moves.collector.CollectorActivationScheduler;
import com.allalix.moves.collector.service.CollectorService;

class TrackingOffClickListener implements DialogInterface.OnClickListener {
    final TrackingOffDialogFragment fragment;

    TrackingOffClickListener(TrackingOffDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indexes 0 to 3 follow the order of trackingOptions: 0 cancels any scheduled activation,
        // 1 and 2 pass delays of 3,600,000 ms and 10,800,000 ms, and 3 schedules nothing.
        switch (which) {
            case 0:
                CollectorActivationScheduler.cancel();
                break;
            case 1:
                CollectorActivationScheduler.schedule(
                        DateUtils.HOUR_IN_MILLIS);
                break;
            case 2:
                CollectorActivationScheduler.schedule(
                        3 * DateUtils.HOUR_IN_MILLIS);
                break;
            case 3:
                break;
        }

        // Runs after every branch, including an index outside 0 to 3, so the collector is stopped
        // whichever item was picked.
        CollectorService.stopCollector();
    }
}
