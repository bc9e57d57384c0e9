/*
 * Collects accelerometer readings for one motion sample. The constructor stamps the collection
 * with its elapsed-realtime start, and each sensor callback appends a reading unless its timestamp
 * runs backwards. The sampler reads firstTimestamp, lastTimestamp and sampleCount while callbacks
 * arrive, to judge how much sensor time the events cover.
 */
package com.allalix.moves.collector.steps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.motion.SensorReading;
import com.allalix.moves.log.LogHelper;

class MotionSampleListener implements SensorEventListener {
    final MotionCollection sample;
    int sampleCount;
    long lastTimestamp;
    long firstTimestamp;

    public MotionSampleListener() {
        sample = new MotionCollection();
        sample.sampleStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        LogHelper.logDebug(MotionSamplingScheduler.logTag, "acceleration accuracy changed: " + i);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Zero means no event yet, so the first event's sensor timestamp, in nanoseconds, becomes
        // the start of the covered span; lastTimestamp is still 0 then, so that first event is
        // always kept.
        if(0 == firstTimestamp) {
            firstTimestamp  = sensorEvent.timestamp;
        }
        if (sensorEvent.timestamp < lastTimestamp) {
            // discard events with smaller timestamp
            LogHelper.logWarning(MotionSamplingScheduler.logTag, "Motion event not in time order: " + sensorEvent.timestamp + " < " + lastTimestamp + ", discarding");
        } else {
            lastTimestamp = sensorEvent.timestamp;
            sample.events.add(SensorReading.fromEvent(sensorEvent));
            ++sampleCount;
        }
    }
}
