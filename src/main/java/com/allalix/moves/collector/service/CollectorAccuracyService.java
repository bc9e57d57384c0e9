package com.allalix.moves.collector.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnFailureListener;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.steps.ActivityRecognitionHandler;
import com.allalix.moves.collector.steps.LocationUpdater;
import com.allalix.moves.log.LogHelper;

import static com.allalix.moves.log.Event.errorWithCause;
import static com.allalix.moves.log.EventSender.logException;
import static com.allalix.moves.log.EventSender.send;
import static com.allalix.moves.log.LogHelper.logDebug;

/**
 * Accuracy state machine of the collector. It chooses how locations are requested:
 * <ul>
 * <li>"highAccuracy": a 30 s high accuracy request, entered on start, on leaving battery saving
 * and whenever movement is seen at the end of another state;</li>
 * <li>"lowAccuracy": a balanced request for 3 min; ActivityRecognitionHandler also sends the
 * timeout once that time is over;</li>
 * <li>"stationary": no power updates; each confident still result of activity recognition pushes
 * the 5 min timeout back, so it fires only when the device stops being still;</li>
 * <li>"batterySaving": stationary with the battery saving preference on; activity recognition and
 * timeouts are off, and the BatterySaver geofence or significant motion trigger ends it.</li>
 * </ul>
 * The state lives in {@link CollectorState}, so it survives the process. Transitions run under the
 * class lock, on the service thread or in stopStateMachine.
 */
public class CollectorAccuracyService extends WakeLockIntentService {

	static final String logTag = LogHelper.tagFor(CollectorAccuracyService.class);
	private static final boolean debug = AppFlags.debugMode;

	private static final String ACTION_STATE_START = AppEnvironment.intentAction("ACTION_STATE_START");
	private static final String ACTION_STATE_TIMEOUT = AppEnvironment.intentAction("ACTION_STATE_TIMEOUT");
	private static final String ACTION_EXIT_BATTERY_SAVING = AppEnvironment.intentAction("ACTION_EXIT_BATTERY_SAVING");

	private static final String HIGH_ACCURACY = "highAccuracy";
	private static final String LOW_ACCURACY = "lowAccuracy";
	private static final String STATIONARY = "stationary";
	private static final String BATTERY_SAVING = "batterySaving";

	/** same as the expiry of the high accuracy request in LocationUpdater */
	private static final long HIGH_ACCURACY_DURATION = 30000L;
	/** same as the low accuracy limit in ActivityRecognitionHandler */
	private static final long LOW_ACCURACY_DURATION = 180000L;
	/** same as the timeout ActivityRecognitionHandler reschedules on a confident still result */
	private static final long STATIONARY_TIMEOUT = 300000L;
	/** well inside the stationary timeout, so confident still results keep pushing it back */
	private static final long ACTIVITY_DETECTION_INTERVAL = 60000L;

	public CollectorAccuracyService() {
		super(logTag);
	}

	@Override
	protected void handleIntent(Intent intent) {
		if (intent == null) {
			LogHelper.logWarning(logTag, "refusing to handle null intent");
			return;
		}
		try {
			handleAction(intent.getAction());
		} catch (Exception ex) {
			logException(ex);
			send(errorWithCause("service", "unhandled error in CollectorAccuracyService", ex));
		}
	}

	/**
	 * Sends the start intent; the service enters high accuracy and requests activity recognition
	 * updates, leaving battery saving first if needed.
	 */
	public static void restartStateMachine() {
		Context ctx = MovesApplication.getContext();
		startWithIntent(ctx, new Intent(ACTION_STATE_START, null, ctx, CollectorAccuracyService.class));
	}

	/**
	 * Stops at once, on the calling thread: stopCollector stops this service right after, so a
	 * queued intent would never be handled. Timeouts are cancelled by the caller.
	 */
	public static synchronized void stopStateMachine() {
		CollectorState collectorState = CollectorState.getInstance();
		logDebug(logTag, "stopping state machine in state " + collectorState.getAccuracyState());
		LocationUpdater.stopLocationUpdates();
		stopActivityUpdates();
		if (BATTERY_SAVING.equals(collectorState.getAccuracyState())) {
			BatterySaver.leaveBatterySavingMode();
		}
		// null removes the state, so nothing is taken as a running state
		collectorState.setAccuracyState(null);
	}

	public static void cancelStateMachineTimeouts() {
		MovesApplication.getAlarmManager().cancel(createTimeoutPendingIntent());
	}

	/**
	 * There is a single timeout: scheduling replaces the one pending.
	 */
	public static void scheduleStateMachineTimeout(long delayMillis) {
		if (debug) {
			logDebug(logTag, "state machine timeout in " + delayMillis / 1000 + " s");
		}
		MovesApplication.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + delayMillis, createTimeoutPendingIntent());
	}

	public static Intent timeoutIntent() {
		return new Intent(ACTION_STATE_TIMEOUT, null, MovesApplication.getContext(), CollectorAccuracyService.class);
	}

	public static void startWithIntent(Context context, Intent intent) {
		startWithWakeLock(context, intent);
	}

	public static Intent exitBatterySavingIntent() {
		return new Intent(ACTION_EXIT_BATTERY_SAVING, null, MovesApplication.getContext(), CollectorAccuracyService.class);
	}

	/**
	 * Equal on every call, so the geofence can be removed with the intent that added it.
	 */
	public static PendingIntent exitBatterySavingPendingIntent() {
		return PendingIntent.getService(MovesApplication.getContext(), 0, exitBatterySavingIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Intents that arrive after stopCollector disabled tracking are dropped; the tracking check is
	 * under the same lock as stopStateMachine, so no transition can follow a stop.
	 */
	private static synchronized void handleAction(String action) {
		if (ProfileStore.getInstance().isTrackingDisabled()) {
			LogHelper.logWarning(logTag, "collector disabled, state machine intent dropped: " + action);
			return;
		}
		String state = CollectorState.getInstance().getAccuracyState();
		logDebug(logTag, "state " + state + ", action " + action);

		if (ACTION_STATE_START.equals(action)) {
			if (BATTERY_SAVING.equals(state)) {
				BatterySaver.leaveBatterySavingMode();
			}
			startActivityUpdates();
			enterHighAccuracy();
		} else if (ACTION_STATE_TIMEOUT.equals(action)) {
			handleTimeout(state);
		} else if (ACTION_EXIT_BATTERY_SAVING.equals(action)) {
			// a trigger or geofence left from an earlier run does not restart anything
			if (BATTERY_SAVING.equals(state)) {
				BatterySaver.leaveBatterySavingMode();
				startActivityUpdates();
				enterHighAccuracy();
			} else {
				logDebug(logTag, "not in battery saving, exit ignored");
			}
		} else {
			send(errorWithCause("service", "unknown action: " + action, null));
		}
	}

	private static void handleTimeout(String state) {
		CollectorState collectorState = CollectorState.getInstance();
		boolean moving = collectorState.hasRecentMovement();

		if (HIGH_ACCURACY.equals(state)) {
			// an accurate fix while not moving is enough to settle; otherwise keep following
			if (collectorState.hasRecentAccurateLocation() && !moving) {
				enterStationary();
			} else {
				enterLowAccuracy();
			}
		} else if (LOW_ACCURACY.equals(state) || STATIONARY.equals(state)) {
			if (moving) {
				enterHighAccuracy();
			} else {
				enterStationary();
			}
		} else if (BATTERY_SAVING.equals(state)) {
			logDebug(logTag, "timeout in battery saving ignored");
		} else {
			// no state, e.g. after the collector state was cleared: start over
			LogHelper.logWarning(logTag, "timeout in unknown state " + state + ", restarting");
			startActivityUpdates();
			enterHighAccuracy();
		}
	}

	private static void enterHighAccuracy() {
		setState(HIGH_ACCURACY);
		// only fixes of this burst count at its timeout
		CollectorState.getInstance().clearAccurateLocation();
		LocationUpdater.startHighAccuracyUpdates();
		scheduleStateMachineTimeout(HIGH_ACCURACY_DURATION);
	}

	private static void enterLowAccuracy() {
		setState(LOW_ACCURACY);
		LocationUpdater.startBalancedUpdates();
		scheduleStateMachineTimeout(LOW_ACCURACY_DURATION);
	}

	private static void enterStationary() {
		setState(STATIONARY);
		LocationUpdater.startNoPowerUpdates();

		Location location = LocationUpdater.getLastLocation();
		// without a location the geofence cannot be set, and nothing would end battery saving
		if (ProfileStore.getInstance().isBatterySavingEnabled() && BatterySaver.isSupported() && location != null) {
			stopActivityUpdates();
			cancelStateMachineTimeouts();
			setState(BATTERY_SAVING);
			BatterySaver.enterBatterySavingMode(location);
		} else {
			scheduleStateMachineTimeout(STATIONARY_TIMEOUT);
		}
	}

	private static void setState(String state) {
		logDebug(logTag, "entering state " + state);
		CollectorState collectorState = CollectorState.getInstance();
		collectorState.setAccuracyState(state);
		// ActivityRecognitionHandler measures the time in low accuracy from here
		collectorState.markStateEntered();
	}

	private static void startActivityUpdates() {
		Context ctx = MovesApplication.getContext();
		try {
			ActivityRecognition.getClient(ctx)
					.requestActivityUpdates(ACTIVITY_DETECTION_INTERVAL, createActivityPendingIntent(ctx))
					.addOnFailureListener(activityFailureListener);
		} catch (Exception e) {
			logException(e);
			send(errorWithCause("service", "requesting activity recognition updates failed", e));
		}
	}

	private static void stopActivityUpdates() {
		Context ctx = MovesApplication.getContext();
		try {
			ActivityRecognition.getClient(ctx)
					.removeActivityUpdates(createActivityPendingIntent(ctx))
					.addOnFailureListener(activityFailureListener);
		} catch (Exception e) {
			logException(e);
			send(errorWithCause("service", "removing activity recognition updates failed", e));
		}
	}

	private static final OnFailureListener activityFailureListener = new OnFailureListener() {
		@Override
		public void onFailure(Exception e) {
			LogHelper.logWarningWithCause(logTag, "activity recognition request failed", e);
			send(errorWithCause("service", "activity recognition request failed", e));
		}
	};

	/**
	 * Results go to CollectorService, which passes them to ActivityRecognitionHandler; equal on
	 * every call, so removing matches the request.
	 */
	private static PendingIntent createActivityPendingIntent(Context ctx) {
		Intent intent = new Intent(ActivityRecognitionHandler.ACTION_ACTIVITY_RECOGNITION, null, ctx, CollectorService.class);
		return PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The alarm goes through AlarmReceiver, which takes the wake lock before starting the service.
	 */
	private static PendingIntent createTimeoutPendingIntent() {
		Context ctx = MovesApplication.getContext();
		Intent intent = new Intent(ACTION_STATE_TIMEOUT, null, ctx, AlarmReceiver.class);
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startWithIntent(context, intent.setClass(context, CollectorAccuracyService.class));
		}
	}
}
