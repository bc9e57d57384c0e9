/*
 * Buffers step-detector callbacks into time windows and turns each window into StepData records
 * for CollectionManager. A window opens at startDetecting or where the previous flush ended.
 * onStepsDetected flushes once the window is over ten seconds old, stopDetecting flushes the
 * remainder, and StepFlushReceiver flushes when a collection closes. Each flush splits the window
 * into a stepping part and a trailing no-step part, shifted from elapsed-realtime to wall-clock
 * time.
 */
package com.allalix.moves.collector.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.step.SensorUnavailableException;
import com.allalix.moves.step.StepListener;
import com.allalix.moves.step.StepSource;

import java.util.ArrayList;

class StepDetectorListenerImpl implements StepListener {
    /**
     * Filled by flushSteps, handed to CollectionManager as one list, then replaced by a new list
     * rather than cleared.
     */
    private ArrayList<StepData> pendingStepData = new ArrayList<>();
    private CollectorState collectorState;
    private CollectionManager collectionManager;
    private final BroadcastReceiver flushReceiver;
    private StepSource stepDetectorProvider;

    /**
     * Package-visible so StepFlushReceiver can pass and zero them; times are elapsed-realtime
     * milliseconds, and a lastStepTime of 0 means no step yet in the window.
     */
    int pendingSteps;
    int pendingFilteredSteps;
    long startTime;
    private long lastStepTime;

    private LocalBroadcastManager localBroadcastManager;
    private Context context;

    public StepDetectorListenerImpl() throws SensorUnavailableException {
        flushReceiver = new StepFlushReceiver(this);
        context = MovesApplication.getContext();
        stepDetectorProvider = StepSource.create(context);
        collectorState = CollectorState.getInstance();
        collectionManager = CollectionManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void startDetecting() {
        EventSender.send(Event.stepsStartStop(true));
        startTime = SystemClock.elapsedRealtime();
        pendingSteps = 0;
        pendingFilteredSteps = 0;
        lastStepTime = 0;

        LogHelper.logDebug(StepDetectorManager.logTag, "registering step detector");

        stepDetectorProvider.start(this);
        localBroadcastManager.registerReceiver(flushReceiver, new IntentFilter(CollectionManager.ACTION_CLOSE_COLLECTION));
    }

    /**
     * Stops the source and the receiver first, so no callback or broadcast changes the window
     * while the final flush runs.
     */
    public void stopDetecting() {
        stepDetectorProvider.stop(this);
        localBroadcastManager.unregisterReceiver(flushReceiver);

        long endTime = SystemClock.elapsedRealtime();
        flushSteps(startTime, endTime, pendingSteps, pendingFilteredSteps);

        // reset pending steps only at this point
        pendingSteps = 0;
        pendingFilteredSteps = 0;

        EventSender.send(Event.stepsStartStop(false));

        collectionManager.flush();
    }

    @Override
    public void onStepsDetected(int totalSteps, int stepsSinceLastEvent, long elapsedTimestamp) {
        if (StepDetectorManager.debugEnabled) {
            LogHelper.logDebug(StepDetectorManager.logTag, "onStepsDetected ");
        }

        // The cached total in CollectorState and the broadcast get every callback at once; only
        // the StepData records wait for a flush.
        collectorState.setCachedSteps(collectorState.getCachedSteps() + stepsSinceLastEvent);

        localBroadcastManager.sendBroadcast(StepDetectorManager.buildStepIntent(totalSteps, stepsSinceLastEvent));

        long timestamp = SystemClock.elapsedRealtime();
        long duration = timestamp - startTime;
        // Example: a window opened at 0 and a callback at 12000 flush 0–12000 with the earlier
        // counts, and this callback's counts open the next window; a callback at 8000 just adds.
        if (duration > 10 * 1000) {
            // flush the buffered steps every ten seconds
            flushSteps(startTime, timestamp, pendingSteps, pendingFilteredSteps);

            pendingSteps = totalSteps;
            pendingFilteredSteps = stepsSinceLastEvent;
        } else {
            pendingSteps += totalSteps;
            pendingFilteredSteps += stepsSinceLastEvent;
        }

        lastStepTime = timestamp;
    }

    /**
     * Splits the window at the last step: steps count up to it, and a trailing gap of at least 2 s
     * becomes a zero-step record. Example: window 0–10000 with the last step at 6000 gives steps
     * 0–6000 and none 6000–10000; a last step at 9000 leaves a 1000 gap, so the steps cover
     * 0–10000.
     */
    synchronized final void flushSteps(long startTime, long endTime, int pendingSteps, int pendingFilteredSteps) {
        long duration = endTime - startTime;
        long lastDuration;
        long stepDuration;
        if (lastStepTime > 0) {
            stepDuration = lastStepTime - startTime;
            lastDuration = endTime - lastStepTime;
            if(lastDuration < 2000) {
                // do not split off short gaps
                stepDuration = duration;
                lastDuration = 0;
            }
        } else {
            // With no step in the window, the whole span becomes one zero-step record from
            // startTime.
            stepDuration = 0;
            lastDuration = duration;
            lastStepTime = startTime;
        }

        // startTime and lastStepTime are elapsed real time, convert
        long elapsedRealtimeToWallTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        // A window with no pending steps writes only the zero-step record, and one of zero length
        // writes nothing.
        if (pendingSteps > 0) {
            if (StepDetectorManager.debugEnabled) {
                LogHelper.logDebug(StepDetectorManager.logTag, "Step duration " + stepDuration / 1000 + " steps " + pendingSteps);
            }
            StepData stepData = new StepData(stepDetectorProvider.getType(),elapsedRealtimeToWallTimeOffset + startTime, elapsedRealtimeToWallTimeOffset + startTime + stepDuration, pendingSteps, pendingFilteredSteps);
            pendingStepData.add(stepData);
        }
        if (lastDuration > 0) {
            if (StepDetectorManager.debugEnabled) {
                LogHelper.logDebug(StepDetectorManager.logTag, "No step duration " + lastDuration / 1000);
            }

            StepData noStepsData = new StepData(stepDetectorProvider.getType(),lastStepTime + elapsedRealtimeToWallTimeOffset, elapsedRealtimeToWallTimeOffset + endTime,0,0);
            pendingStepData.add(noStepsData);
        }

        dispatchPendingStepData();
        // The next window starts where this one ended, with no step yet, so records stay
        // contiguous and do not overlap.
        this.startTime = endTime;
        lastStepTime = 0;
    }

    private void dispatchPendingStepData() {
        if (!pendingStepData.isEmpty()) {
            collectionManager.addStepDataList(pendingStepData);
            pendingStepData = new ArrayList<>();
        }
    }
}
