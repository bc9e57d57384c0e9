/*
 * The base type for step detectors, tagged HW or SW, with a factory that picks the implementation.
 */
package com.allalix.moves.step;

import android.content.Context;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

public abstract class StepSource {

	private static final String logTag = LogHelper.tagFor(StepSource.class);

	public static final String TYPE_HARDWARE = "HW";
	public static final String TYPE_SOFTWARE = "SW";

	protected Context context;
	private String type;

	protected StepSource(Context context, String type) {
		this.context = context;
		this.type = type;
	}

	public abstract boolean start(StepListener l);

	public abstract void stop(StepListener l);

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "type: " + getType();
	}

	public static StepSource create(Context context) {
		// The hardware source is chosen whenever the application reports a step detector;
		// otherwise the accelerometer source is built, and it throws SensorUnavailableException
		// when there is no accelerometer.
		return MovesApplication.getStepDetector() != null ? new HardwareStepSource(context) : new AccelerometerStepSource(context);
	}
}
