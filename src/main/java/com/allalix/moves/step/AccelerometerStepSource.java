/*
 * Software step detection fed by the default accelerometer, sampled about every 45 ms. Each
 * sample's squared magnitude is tested against a low and a high threshold; a dip followed by a
 * rise counts as one step. Each step goes to the listener with a run length that is nonzero only
 * once a sequence passes five steps. start must come before events arrive, and the constructor
 * throws SensorUnavailableException when there is no accelerometer.
 */
package com.allalix.moves.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

public class AccelerometerStepSource extends StepSource implements SensorEventListener {

	private static final String logTag = LogHelper.tagFor(AccelerometerStepSource.class);

	private SensorManager sensorManager;
	private Sensor sensor;
	private StepListener listener;
	private int samplingPeriodUs;
	private float highThreshold;
	private float lowThreshold;
	private double lastPeakTime;
	private double pendingPeakTime;
	private int stepCount;
	private boolean confirmed;
	private long lastStepTimestamp;

	public AccelerometerStepSource(Context context) {
		super(context, TYPE_SOFTWARE);
		sensorManager = MovesApplication.getSensorManager();
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new SensorUnavailableException();
		}
		// The thresholds are in squared units because they are compared with gSquared, which
		// avoids a square root on every sample.
		highThreshold = 129.40688f;
		lowThreshold = 67.85783f;
		// The sampling period is given in microseconds to registerListener.
		samplingPeriodUs = 45000;
		// A value of -1 means none yet, so the first dip passes the spacing check against the last
		// peak.
		lastPeakTime = -1;
		pendingPeakTime = -1;
		lastStepTimestamp = -1;
	}

	@Override
	public boolean start(StepListener l) {
		if (l == null) {
			throw new IllegalArgumentException("step listener cannot be null");
		}
		listener = l;
		return sensorManager.registerListener(this, sensor, samplingPeriodUs);
	}

	@Override
	public void stop(StepListener l) {
		if (listener != null) {
			sensorManager.unregisterListener(this);
			listener = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float gSquared = x * x + y * y + z * z;

		boolean peak = false;
		long now = event.timestamp;

		// A step is a dip below the low threshold followed, at least 150 ms later, by a rise above the high one.
		if (gSquared <= lowThreshold && pendingPeakTime < 0) {
			// Event timestamps are in nanoseconds, so 150000000 is 150 ms; a new dip also has to
			// come at least that long after the previous peak.
			if (now - lastPeakTime >= 150000000) {
				pendingPeakTime = now;
			}
		} else if (gSquared > highThreshold && pendingPeakTime > 0) {
			if (now - pendingPeakTime >= 150000000) {
				pendingPeakTime = -1;
				lastPeakTime = now;
				peak = true;
			}
		}

		if (peak) {

			// Example: steps one to five report 0; the sixth sets confirmed, reports 6 and resets
			// the count; each later step then counts 0 to 1 and reports 1.
			int runLength = 0;

			// A gap of more than 1.5 s between steps starts a new sequence.
			if (lastStepTimestamp > 0 && (now - lastStepTimestamp) > 1500000000L) {
				stepCount = 1;
				confirmed = false;
			} else {
				stepCount++;
				if (stepCount > 5) {
					confirmed = true;
				}
				if (confirmed) {
					runLength = stepCount;
					stepCount = 0;
				}
			}

			lastStepTimestamp = now;

			if (listener != null) {
				listener.onStepsDetected(1, runLength, lastStepTimestamp);
			} else {
				LogHelper.logWarning(logTag, "listener already unregistered, ignoring event");
			}
		}
	}
}
