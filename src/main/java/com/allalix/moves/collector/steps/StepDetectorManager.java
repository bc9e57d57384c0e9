/*
 * Starts and stops a single StepDetectorListenerImpl kept in static fields, and defines the local
 * broadcast that reports each detection with its counts. detecting tracks whether that detector is
 * running, so a repeated start restarts it and a stop while it is not running does nothing.
 */
package com.allalix.moves.collector.steps;

import android.content.Intent;
import android.content.IntentFilter;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.step.SensorUnavailableException;

public class StepDetectorManager {
    static String logTag = LogHelper.tagFor(StepDetectorManager.class);
    static final boolean debugEnabled = AppFlags.debugMode;

    public static final String ACTION_STEP_RECOGNIZED =
            AppEnvironment.intentAction("ACTION_STEP_RECOGNIZED");
    public static final String EXTRA_STEPS =
            AppEnvironment.extraKey("EXTRA_STEPS");
    public static final String EXTRA_FILTERED_STEPS =
            AppEnvironment.extraKey("EXTRA_FILTERED_STEPS");

    private static StepDetectorListenerImpl detector;
    private static boolean detecting;

    public static IntentFilter createStepIntentFilter() {
        return new IntentFilter(ACTION_STEP_RECOGNIZED);
    }

    /**
     * Carries one callback's two counts under EXTRA_STEPS and EXTRA_FILTERED_STEPS; receivers
     * match it with createStepIntentFilter.
     */
    static Intent buildStepIntent(int steps, int filteredSteps) {
        Intent intent = new Intent(ACTION_STEP_RECOGNIZED);
        intent.putExtra(EXTRA_STEPS, steps);
        intent.putExtra(EXTRA_FILTERED_STEPS, filteredSteps);
        return intent;
    }

    public static synchronized void startStepDetection() {
        LogHelper.logDebug(logTag, "scheduling step detection");
        if (ProfileStore.getInstance().isTrackingDisabled()) {
            LogHelper.logDebug(logTag, "fail to schedule since collector is disabled");
            return;
        }
        if (detector == null) {
            // A failed construction leaves detector null, so the next start tries again; detecting
            // stays unchanged.
            try {
                detector = new StepDetectorListenerImpl();
            } catch (SensorUnavailableException e) {
                detector = null;
                LogHelper.logErrorMessage(logTag, "Step detector not available");
                EventSender.send(Event.errorWithCause("service", "{}", e));
                return;
            }
        } else if (detecting) {
            // A running detector is stopped first, which flushes its buffered steps, then
            // restarted with a fresh window.
            detector.stopDetecting();
        }
        detector.startDetecting();
        detecting = true;
    }

    public static synchronized void stopStepDetection() {
        LogHelper.logDebug(logTag, "canceling step detection");
        if (detector == null) {
            LogHelper.logErrorMessage(logTag, "Step count scheduler is not initialized!");
        } else if (detecting) {
            detector.stopDetecting();
            detecting = false;
        }
    }
}
