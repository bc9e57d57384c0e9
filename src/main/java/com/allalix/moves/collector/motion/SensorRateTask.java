/*
 * Runs SensorRateTester.findDelayForHertz on an AsyncTask background thread. It takes the target
 * rate in hertz as the first argument and returns the chosen sensor delay in microseconds as the
 * task result.
 */
package com.allalix.moves.collector.motion;

import android.os.AsyncTask;

import com.allalix.moves.MovesApplication;

public class SensorRateTask extends AsyncTask<Integer, Void, Long>
{
    private SensorRateTester tester;
    
    public SensorRateTask(SensorRateTester tester)
    {
        this.tester = tester;
    }
    
    public SensorRateTask(int sensorType)
    {
        this(new SensorRateTester(MovesApplication.getSensorManager(), sensorType));
    }

    @Override
    protected Long doInBackground(Integer... arg) 
    {
        return measureRate(arg);
    }

    protected Long measureRate(Integer... arg) 
    {
        // Only the first argument is read, so executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        final int hz = arg[0];
        return new Long(tester.findDelayForHertz(hz));
    }
}
