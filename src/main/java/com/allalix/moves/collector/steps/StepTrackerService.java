package com.allalix.moves.collector.steps;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppSettings;
import com.allalix.moves.ConfigStrings;
import com.allalix.moves.EventDispatcher;
import com.allalix.moves.MovesConfig;
import com.allalix.moves.StepBroadcasts;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.service.StepStore;
import com.allalix.moves.collector.service.WakeLockIntentService;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

import java.util.ArrayList;

/**
 * Started service that counts steps from the accelerometer, credits them to StepStore, broadcasts
 * each detection locally and ships step and inactivity windows to CollectorService.
 */
public class StepTrackerService extends Service implements SensorEventListener {

	static final String logTag = Logger.tagFor(StepTrackerService.class);
	static final boolean debug = MovesConfig.DEBUG;

	private int sampleRateHz; // approximate average, hz
	private float bandFactor = 0.16F; // +/- factor when looking for 1g
	private float highThreshold; // ((1 + bandFactor) * g)^2
	private float lowThreshold; // ((1 - bandFactor) * g)^2
	/**
	 * 1.5e8 ns = 150 ms. Both gaps must reach it: from the last step to a new dip, and from the
	 * dip to the rise.
	 */
	private long minStepIntervalNanos = (long)(1e8 * 1.5); // minimum inter-step interval when in 1g region
	private double lastStepTimestamp;
	private double lowStartTimestamp;
	// the following are used to detect bursts of steps, which will be summed
	private long lastSensorTimestamp; // timestamp of the last detected step
	/**
	 * 1.5e9 ns = 1.5 s. A longer gap between steps restarts the consecutive count and ends a
	 * burst.
	 */
	private long maxStepGapNanos = (long)(1e9 * 1.5); // maximum inter-step interval for a burst
	private int consecutiveSteps; // consecutive steps for burst bonus
	private int minConsecutiveSteps = 5; // minimum consecutive steps before allowing bonus
	private boolean inBurst; // whether currently tracking a burst

	// accelerometer from SensorManager
	private SensorManager sensorManager;
	private Sensor stepSensor;
	private int sensorDelayMicros;

	// app settings
	private AppSettings settings;

	// step data, and locally broadcast it to updating views
	private StepStore stepStore;
	private LocalBroadcastManager broadcastManager;

	// step state
	private long windowStart;
	private int pendingSteps;
	private int pendingCount;
	private ArrayList pendingStepData;

	public static final String actionStartTracking = ConfigStrings.get("ACTION_START_STEPTRACKING");
	public static final String actionStopTracking = ConfigStrings.get("ACTION_STOP_STEPTRACKING");

	private static final int HANDLE_START = 1;
	private static final int HANDLE_BACKGROUND = 2;

	// time of the last recorded step, ms
	private long lastEventTime;

    // thread used for sensor processing
    private Looper looper;

	private TrackerHandler handler;

	@Override
	public void onCreate() {

		super.onCreate();

		if (debug)
			Logger.debug(logTag, "onCreate");

		settings = AppSettings.getInstance(this);
		stepStore = StepStore.getInstance(this);

		// background-priority thread for sensor processing
		final HandlerThread thread = new HandlerThread("StepTracker", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		handler = new TrackerHandler(this, looper);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		pendingStepData = new ArrayList();

	}

	@Override
	public void onDestroy() {

		if (debug)
			Logger.debug(logTag, "onDestroy");

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		looper.quit();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (actionStartTracking.equals(action)) {

			// Drops a delayed HANDLE_BACKGROUND still queued from an earlier stop request, so it
			// cannot fire after this start.
			handler.removeMessages(HANDLE_BACKGROUND);
			handler.sendEmptyMessage(HANDLE_START);

			if (debug)
				Logger.debug(logTag, "Foreground");

		} else if (actionStopTracking.equals(action)) {

			// The delay is in milliseconds. A start arriving within it removes this message.
			handler.sendEmptyMessageDelayed(HANDLE_BACKGROUND, settings.getBackgroundDelay());

			if (debug)
				Logger.debug(logTag, "Background");

		} else {
			Logger.warn(logTag, "unknown intent: " + action);
		}

		// If the process is killed, the system restarts the service with the last intent, so the
		// latest start or stop request is replayed.
		return Service.START_REDELIVER_INTENT;
	}

	final void dispatchEvent(MovesContract.Event e) {

		EventDispatcher.dispatch(this, new MovesContract.Event[] {e});
	}

	final void startMotion() {

		// A non-null sensorManager marks tracking as running, so a repeated start neither
		// registers twice nor resets the window.
		if (sensorManager == null) {

			if (debug)
				Logger.debug(logTag, "Starting motion for step tracking");

			dispatchEvent(MovesContract.Event.of(true));

			registerSensor();

			windowStart = System.currentTimeMillis();
			pendingSteps = 0;
			pendingCount = 0;
			lastEventTime = 0;
		}
	}

	final void stopMotion() {

		if (debug)
			Logger.debug(logTag, "Stopping motion for step tracking");

		// Tracking is not running, so its steps were already sent and there is no window to flush.
		if (sensorManager == null) {
			return;
		}

		sensorManager.unregisterListener(this);
		sensorManager = null;

		// Flushes the partial window so steps since the last boundary are not lost. The counters
		// are reset by the next startMotion.
		flushWindow(windowStart, System.currentTimeMillis(), pendingSteps, pendingCount);

		dispatchEvent(MovesContract.Event.of(false));
	}

	private void registerSensor() {

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sampleRateHz = 20;
		// 1,000,000 / 20 - 5,000 = 45,000 µs, a requested period 5 ms shorter than the 50,000 µs
		// of 20 Hz.
		sensorDelayMicros = (1000000 / sampleRateHz) - 5000; // sample so many micros
		// Squared so it compares directly with the squared magnitude: (1.16 × 9.80665)² ≈ 129.4.
		highThreshold = (1 + bandFactor) * SensorManager.GRAVITY_EARTH * ((1 + bandFactor) * SensorManager.GRAVITY_EARTH); // (~11)^2
		// (0.84 × 9.80665)² ≈ 67.9.
		lowThreshold = (1 - bandFactor) * SensorManager.GRAVITY_EARTH * ((1 - bandFactor) * SensorManager.GRAVITY_EARTH); // (~8)^2
		// -1 means unset: no dip is open, and the first dip is not held back by the interval
		// check.
		lastStepTimestamp = -1;
		lowStartTimestamp = -1;
		lastSensorTimestamp = -1;

		if (!sensorManager.registerListener(this, stepSensor, sensorDelayMicros)) {
			Logger.error(logTag, "cannot register sensor manager listener");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

		if (debug)
			Logger.debug(logTag, "acceleration accuracy changed: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The squared magnitude avoids a square root. It is about 96 when the device is at rest.
		float mag = (x * x) + (y * y) + (z * z);
		long timestamp = event.timestamp;
		int steps = 0;
		int bonusSteps = 0;
		double stepDuration;

		// step detection: a dip below the low threshold followed by a rise above the high threshold
		if (mag <= lowThreshold && lowStartTimestamp < 0f) {

			stepDuration = timestamp - lastStepTimestamp;

			// start a dip only if the minimum inter-step interval has passed since the last step
			if (stepDuration >= minStepIntervalNanos) {
				lowStartTimestamp = timestamp;
	        }

		} else if (mag > highThreshold && lowStartTimestamp > 0f) {

			double duration = timestamp - lowStartTimestamp;

			// A rise sooner than 150 ms after the dip leaves the dip open, so a later high sample
			// can still complete the step.
			if (duration >= minStepIntervalNanos) {
				// valid step: the high threshold was reached long enough after the dip
				lowStartTimestamp = -1;
				steps++;
				lastStepTimestamp = timestamp;
	        }

	    }

		// if steps were found, check if should track a burst, or stop and reset
		if (steps > 0) {
			// Example: five steps each within 1.5 s of the last add no bonus. The sixth makes the
			// count 6 > 5, starts a burst and credits all 6. Each later step in the burst then
			// credits 1.
			if (lastSensorTimestamp > 0 && timestamp - lastSensorTimestamp > maxStepGapNanos) {
				consecutiveSteps = steps;
				inBurst = false;
			} else {
				consecutiveSteps += steps;
				if (consecutiveSteps > minConsecutiveSteps) {
					inBurst = true;
				}
				if (inBurst) {
					bonusSteps = consecutiveSteps;
					consecutiveSteps = 0;
				}
			}
			lastSensorTimestamp = timestamp;
	        recordSteps(steps, bonusSteps);
		}

	}

	private void recordSteps(int steps, int bonusSteps) {

		// The total grows by bonusSteps only, so steps taken before a burst is established count
		// only once the burst credits them.
		final int newSteps = stepStore.getTotalSteps() + bonusSteps;
        stepStore.setTotalSteps(newSteps);

		final Intent broadcastIntent = StepBroadcasts.buildIntent(steps, bonusSteps);
        broadcastManager.sendBroadcast(broadcastIntent);

		// if enough time has passed, end window and save step events to data.
		long now = System.currentTimeMillis();

		// This is checked only when a step arrives, so a window can run well past 10,000 ms. The
		// current step opens the next window.
		if (now - windowStart > 10000) {
			flushWindow(windowStart, now, pendingSteps, pendingCount);
			windowStart = now;
			pendingSteps = steps;
			pendingCount = bonusSteps;
		} else {
			pendingSteps += steps;
			pendingCount += bonusSteps;
		}

		// Set after the flush so flushWindow sees the previous step as the window's last activity.
		lastEventTime = now;

	}

	private void flushWindow(long windowStart, long now, int pendingSteps, int pendingCount) {

		long stepDuration;
		long inactDuration;

		// save step segment data and extended inactivity event
		if (lastEventTime > 0) {
			// how long this window's activity was
			stepDuration = lastEventTime - windowStart;
			inactDuration = now - lastEventTime;
			if (inactDuration < 2000) {
				// inactivity shorter than 2s is counted into the step duration
				inactDuration = 0;
				stepDuration = now - windowStart;
			}
		} else {
			// A lastEventTime of 0 means no step and no flush since startMotion, so the whole
			// window is inactivity starting at windowStart.
			lastEventTime = windowStart;
			stepDuration = 0;
			inactDuration = now - windowStart;
		}

		if (pendingSteps > 0) {
			if (debug)
				Logger.debug(logTag, "Step duration " + (stepDuration / 1000) + " steps " + pendingSteps);
			pendingStepData.add(new MovesContract.StepData(windowStart, windowStart + stepDuration, pendingSteps, pendingCount));
		}

		if (inactDuration > 0) {
			if (debug)
				Logger.debug(logTag, "No step duration " + (inactDuration / 1000));
			pendingStepData.add(new MovesContract.StepData(lastEventTime, now, 0, 0));
		}

		sendPendingSteps();

	}

	private void sendPendingSteps() {

		if (!pendingStepData.isEmpty()) {

			final Intent intent = new Intent(CollectorService.ACTION_STEP_DATA, null, this, CollectorService.class);
			intent.putParcelableArrayListExtra(CollectorService.EXTRA_STEP_DATA, pendingStepData);

			// A new list rather than clear(), since the intent still holds the old one.
			pendingStepData = new ArrayList();

			WakeLockIntentService.startWithWakeLock(this, intent);
		}

	}

}
