package com.allalix.moves.collector.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.allalix.moves.log.LogHelper;

/**
 * Listener counting sensor events in a given interval
 * to determine the actual sampling rate.
 */
class CountingSensorListener implements SensorEventListener
{
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // instead of reading values, count events for determining rate at runtime
        ++eventCount;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Accuracy changes are only logged and do not affect the count.
        LogHelper.logDebug(SensorRateTester.TAG, 
                "onAccuracyChanged: " + sensor + ", accuracy: " + accuracy);
    }

    /**
     * Reset to 0 by SensorRateTester before each run and read after unregistering.
     */
    int eventCount;
}
