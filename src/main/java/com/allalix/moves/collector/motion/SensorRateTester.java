/*
 * Finds a sensor registration delay that yields a target event rate by measuring it. The default
 * sensor of the given type is registered with a CountingSensorListener for three seconds per
 * round, and the delay is scaled by the ratio of received to expected events. This repeats for up
 * to five rounds, or until the sensor's minimum delay is reached. Each round blocks the calling
 * thread with Thread.sleep, so a call can take about fifteen seconds and belongs off the main
 * thread.
 */
package com.allalix.moves.collector.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

public class SensorRateTester implements SensorEventListener
{
    static final String TAG = LogHelper.withPrefix("SensorRateTester");
    private static final boolean DEBUG = AppFlags.debugMode;
        
    public static final int[] RATE_LEVELS = new int[] {3, 2, 1, 0};
    
    private SensorManager sensorManager;
    private int sensorType;
    private int eventCount;

    
    public SensorRateTester(SensorManager sensorManager, int sensorType)
    {
        this.sensorManager = sensorManager;
        this.sensorType = sensorType;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // instead of reading values, count events for determining rate at runtime
        eventCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { /* unused */ }

    /**
     * Returns the sampling delay in microseconds that yields the given rate in hertz.
     */
    public long findDelayForHertz(int hz)
    {
        // NOTE: while using get default sensor,
        // there might be multiple sensors for the returned sensor type.
        
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);

        // Starts from the nominal period in microseconds, for example 50 Hz gives 1000000 / 50 =
        // 20000.
        int delay = 1000000 / hz;
        final int minDelay = sensor.getMinDelay();
                
        final int runtimeSeconds = 3;
        // At 50 Hz, three seconds of listening should deliver 50 * 3 = 150 events.
        final int expectedEvents = hz * runtimeSeconds;

        final int maxNumTriesPerCheck = 5;        
        CountingSensorListener sensorListener = new CountingSensorListener();
        
        int tries = 0;
        
        try
        {
            while (tries < maxNumTriesPerCheck)
            {
                // cannot go below the sensor's minimum delay
                if (delay <= minDelay) {
                    LogHelper.logWarning(TAG, "min delay reached, returning " + 
                            minDelay + " for sensor: " + sensor);
                    delay = minDelay;
                    break;
                }
                
                // The count is cleared before each registration so each round measures only its
                // own three seconds.
                sensorListener.eventCount = 0;
                sensorManager.registerListener(sensorListener, sensor, delay);
                
                try {
                    Thread.sleep(runtimeSeconds * 1000);
                } catch (InterruptedException e) { }
            
                // Unregistering before reading the count stops further events from changing it
                // while it is evaluated.
                sensorManager.unregisterListener(sensorListener);
                
                int readEvents = sensorListener.eventCount;
                int diff = Math.abs(readEvents - expectedEvents);
                if (DEBUG) LogHelper.logDebug(TAG, "received " + readEvents + " with delay: " + delay);
                
                // adjust delay based on percentage to target
                if (diff != 0) {
                    if (readEvents < expectedEvents) {
                        // With too few events the delay shrinks by the same ratio. For example, 75
                        // of 150 divides 20000 by 2, giving 10000. With zero events the float
                        // ratio is infinite and the delay becomes 0, so any following round stops
                        // at the minimum-delay check.
                        delay = (int) (delay / ((float)expectedEvents / readEvents));
                    }
                    else {
                        // Too many events: 300 of 150 multiplies by 2, so 20000 becomes
                        // 40000.
                        delay = (int) (delay * ((float)readEvents / expectedEvents));
                    }
                }
                
                // Rounds are counted whether or not the delay changed, so an exact match keeps the
                // same delay for the remaining rounds.
                ++tries;
            }
        }
        catch (Exception e) {
            LogHelper.logError(TAG, "unxpected error while testing sensor rate", e);
        }
        finally
        {
            // Unregisters again in finally so the listener is removed even when a round fails part
            // way.
            sensorManager.unregisterListener(sensorListener);
        }
        
        if (DEBUG) LogHelper.logDebug(TAG, "selected delay " + delay + " for hertz " + hz);
        // Returns either the minimum delay or the value adjusted after the last measured round.
        return delay;
    }
}
