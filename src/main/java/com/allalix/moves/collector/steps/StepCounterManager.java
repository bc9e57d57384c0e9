/*
 * Owns at most one StepCounterListener in static state; it is created and registered on start, and
 * unregistered and dropped on stop. Every method synchronizes on the class, so starts, stops and
 * reads don't interleave, and getLatestSteps returns null whenever no listener exists.
 */
package com.allalix.moves.collector.steps;

import android.support.annotation.Nullable;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.step.StepEvent;

public class StepCounterManager {
    static String logTag = LogHelper.tagFor(StepCounterManager.class);
    static final boolean debugEnabled = AppFlags.debugMode;

    private static StepCounterListener stepCounter;

    public static synchronized void startStepCounting() {
        LogHelper.logDebug(logTag, "scheduling step counting");
        if (ProfileStore.getInstance().isTrackingDisabled()) {
            LogHelper.logDebug(logTag, "stop counting, collector disabled");
            return;
        }
        // A repeated start keeps the existing listener, so its latest reading is not lost.
        if (stepCounter != null) {
            // already running
        } else {
            stepCounter = new StepCounterListener();
            stepCounter.register();
        }
    }

    public static synchronized void stopStepCounting() {
        LogHelper.logDebug(logTag, "Canceling step counting");
        if (stepCounter == null) {
            LogHelper.logErrorMessage(logTag, "Step count scheduler is not initialized!");
        } else {
            stepCounter.unregister();
            stepCounter = null;
        }
    }

    @Nullable
    public static synchronized StepEvent getLatestSteps() {
        if (stepCounter != null) {
            return stepCounter.getLatestSample();
        } else {
            return null;
        }
    }

    /**
     * Clears both the stored baseline in CollectorState and the listener's held readings; the
     * listener stays registered.
     */
    public static synchronized void clearStepCounts() {
        LogHelper.logDebug(logTag, "Clearing step counts");
        CollectorState.getInstance().clearHardwareStepCount();
        if (stepCounter != null) {
            stepCounter.reset();
        }
    }
}
