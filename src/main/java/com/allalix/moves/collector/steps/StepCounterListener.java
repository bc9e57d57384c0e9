/*
 * Listens to the hardware step counter and keeps its latest cumulative reading for
 * StepCounterManager to poll, holding back a single zero that follows a positive count. Lifecycle
 * events go to CollectionManager, and unregister flushes it and clears the held readings.
 */
package com.allalix.moves.collector.steps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.step.StepEvent;

class StepCounterListener implements SensorEventListener {
    private CollectionManager collectionManager;
    private SensorManager sensorManager;
    /**
     * latestSample is the reading handed to callers; previousSample holds a withheld zero and is
     * null otherwise.
     */
    private StepEvent latestSample;
    private StepEvent previousSample;
    private Sensor stepSensor;

    public StepCounterListener() {
        collectionManager = CollectionManager.getInstance();
        sensorManager = MovesApplication.getSensorManager();
        stepSensor = MovesApplication.getStepSensor();
    }

    /**
     * With no sensor, only a status event is recorded and nothing listens, so getLatestSample
     * stays null.
     */
    public void register() {
        if (stepSensor == null) {
            collectionManager.addEvents(Event.serviceStatus("StepCounterService", "no step sensor available, stopping service"));
        } else {
            collectionManager.addEvents(Event.serviceStatus("StepCounterService", "register"));
            // 3 is the value of SensorManager.SENSOR_DELAY_NORMAL; a false return is only recorded
            // as a status event.
            if (!sensorManager.registerListener(this, stepSensor, 3)) {
                collectionManager.addEvents(Event.serviceStatus("StepCounterService", "sensor does not support batching: " + stepSensor.toString()));
            }
        }
    }

    /**
     * Unregisters, records the stop, flushes the collection manager and drops the held readings,
     * so a later registration starts with no latest value.
     */
    public void unregister() {
        if (stepSensor != null) {
            sensorManager.unregisterListener(this, stepSensor);
        }
        collectionManager.addEvents(Event.serviceStatus("StepCounterService", "onDestroy"));
        collectionManager.flush();
        reset();
    }

    public StepEvent getLatestSample() {
        return latestSample;
    }

    public void reset() {
        latestSample = null;
        previousSample = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not implemented
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        StepEvent currentEvent = new StepEvent(event);
        // if steps have been detected and 0 get reported, we have a glitch
        if (latestSample != null && latestSample.steps > 0 && currentEvent.steps == 0) {
            // Example: after 500, a 0 is held and skipped. Another 0 while one is held is accepted
            // as latest. previousSample is cleared when any reading is accepted or on reset.
            if (previousSample == null) {
                // first 0 after step: save but don't use
                collectionManager.addEvents(Event.stepsDetail("zero steps detected, skipping"));
                previousSample = currentEvent;
            } else {
                // second 0: accept as event
                collectionManager.addEvents(Event.stepsDetail("double zero steps detected, using"));
                previousSample = null;
                latestSample = currentEvent;
            }
        } else {
            latestSample = currentEvent;
            previousSample = null;
            if(StepCounterManager.debugEnabled && latestSample != null) {
                LogHelper.logDebug(StepCounterManager.logTag, "step: " + latestSample.steps);
            }
        }
    }
}
