/*
 * Flushes a detector's open step window when a collection-close broadcast arrives, so the closing
 * collection gets steps up to now.
 */
package com.allalix.moves.collector.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.allalix.moves.log.LogHelper;

class StepFlushReceiver extends BroadcastReceiver {
    final StepDetectorListenerImpl detector;

    StepFlushReceiver(StepDetectorListenerImpl detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (StepDetectorManager.debugEnabled) {
            LogHelper.logDebug(StepDetectorManager.logTag, "received close collection bc, flushing");
        }
        // The detector's own window start and counts are passed in and then zeroed here, because
        // flushSteps only moves the window start.
        detector.flushSteps(detector.startTime, SystemClock.elapsedRealtime(), detector.pendingSteps, detector.pendingFilteredSteps);
        detector.pendingSteps = 0;
        detector.pendingFilteredSteps = 0;
    }
}
