/*
 * Step detection backed by the platform step-detector sensor, which fires once per step. Each
 * event is passed on as one step with a run length of 1, stamped with wall-clock milliseconds. The
 * sensor is looked up in start, which returns false when the device has none. stop does nothing
 * unless start found a sensor.
 */
package com.allalix.moves.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

public class HardwareStepSource extends StepSource implements SensorEventListener {

	private static final String logTag = LogHelper.tagFor(HardwareStepSource.class);
	private static final boolean debugLogging = AppFlags.debugMode;

	private final SensorManager sensorManager;
	private Sensor sensor;
	private StepListener listener;

	public HardwareStepSource(Context context) {
		super(context, TYPE_HARDWARE);
		sensorManager = MovesApplication.getSensorManager();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public boolean start(StepListener l) {
		boolean started = false;
		if (l == null) {
			throw new IllegalArgumentException("step listener must be non null");
		}
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		if (sensor != null) {
			listener = l;
			started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
		return started;
	}

	@Override
	public void stop(StepListener l) {
		if (sensor != null) {
			sensorManager.unregisterListener(this, sensor);
			listener = null;
			sensor = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	@Override
	public void onSensorChanged(SensorEvent arriving) {
		if (arriving.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// The listener is copied to a local first, so a stop that clears the field between the
			// check and the call cannot cause a null dereference.
			StepListener current = listener;
			if (current != null) {
				// Unlike the accelerometer source, the time passed on is wall-clock milliseconds,
				// not the event's nanosecond timestamp.
				current.onStepsDetected(1, 1, System.currentTimeMillis());
			}
		}
	}
}
