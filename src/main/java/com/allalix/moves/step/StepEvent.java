/*
 * A snapshot of a step-count sensor reading taken on three clocks: wall-clock milliseconds, the
 * event's own timestamp and elapsed realtime.
 */
package com.allalix.moves.step;

import android.hardware.SensorEvent;
import android.os.SystemClock;

public class StepEvent {

	public int steps;
	public long millis;
	public long timestamp;
	public long uptime;

	public StepEvent() {}

	public StepEvent(SensorEvent arriving) {
		// The absolute value is rounded to the nearest int, so 12.6 becomes 13.
		steps = Math.round(Math.abs(arriving.values[0]));
		millis = System.currentTimeMillis();
		timestamp = arriving.timestamp;
		uptime = SystemClock.elapsedRealtime();
	}

	@Override
	public String toString() {
		return "{steps: " + steps + ", millis: " + millis + ", timestamp: " + timestamp + ", uptime: " + uptime + "}";
	}
}
