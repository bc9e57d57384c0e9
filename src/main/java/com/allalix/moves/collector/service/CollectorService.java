/*
 * Runs the collection pipeline as a wake-lock intent service and owns starting and stopping the
 * whole collector. Alarms, location updates and a motion-sampling job reach it through the nested
 * receiver and job classes, which restart this service with a wake lock; handleIntent then
 * dispatches by action to the matching collector step and flushes collected events. startCollector
 * schedules the periodic tasks, starts step sensing and enables receivers, and stopCollector turns
 * tracking off and undoes them. Both run under one static lock, and isCollectorRunning judges
 * liveness from the run time each handled intent records.
 */
package com.allalix.moves.collector.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.motion.SensorRateTester;
import com.allalix.moves.collector.steps.ActivityRecognitionHandler;
import com.allalix.moves.collector.steps.CollectionRecycler;
import com.allalix.moves.collector.steps.LocationUpdater;
import com.allalix.moves.collector.steps.MotionSamplingScheduler;
import com.allalix.moves.collector.steps.StepCounterManager;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.receivers.ConnectivityChangedReceiver;
import com.allalix.moves.receivers.IdleModeChangeReceiver;
import com.allalix.moves.receivers.PowerStateChangedReceiver;
import com.allalix.moves.receivers.TimeZoneChangedReceiver;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.service.ActivityNotificationService;
import com.allalix.moves.service.DownloadService;
import com.allalix.moves.service.LocationServiceUpsellService;
import com.allalix.moves.service.NetworkOperationsService;
import com.allalix.moves.service.UploadService;
import com.allalix.moves.util.Intents;

import java.util.concurrent.locks.ReentrantLock;

import static com.allalix.moves.log.Event.errorMessage;
import static com.allalix.moves.log.Event.errorWithCause;
import static com.allalix.moves.log.EventSender.logException;
import static com.allalix.moves.log.EventSender.send;
import static com.allalix.moves.log.LogHelper.logDebug;

/**
 * Service to run the data collection components of moves.
 * Collector service acts as a dispatcher for requests from
 * Android OS components and internal components.
 * 
 */
public class CollectorService extends WakeLockIntentService {
	
	static final private String logTag = LogHelper.tagFor(CollectorService.class);
	private static final boolean debug = AppFlags.debugMode;
	
	/**
	 * Singletons looked up in onCreate; handleIntent uses them, so it relies on onCreate having
	 * run first.
	 */
	private CollectionManager collectionManager;
	private ProfileStore settings;
	private CollectorState collector;
	
	/**
	 * Kept static so that the receiver instance registered at start is the one unregistered at
	 * stop; each is set to null once unregistered.
	 */
	private static BroadcastReceiver powerStateReceiver;
	private static BroadcastReceiver idleModeReceiver;
	/**
	 * Serializes startCollector and stopCollector so the steps of a start and a stop never run
	 * interleaved.
	 */
	private static final ReentrantLock collectorLock = new ReentrantLock();
	/**
	 * Tracking on and off are sent as local broadcasts, which reach only receivers inside this
	 * app.
	 */
	private static final LocalBroadcastManager broadcastManager = MovesApplication.getLocalBroadcastManager();
    /**
     * Manifest receivers switched on at start and off at stop; the idle mode receiver is toggled
     * separately because it is only used from API 23.
     */
    private static final Class[] receiverClasses = new Class[] {
        com.allalix.moves.receivers.PowerStateChangedReceiver.class,
        com.allalix.moves.receivers.ConnectivityChangedReceiver.class,
        com.allalix.moves.receivers.TimeZoneChangedReceiver.class
    };

    /**
     * The two tracking actions are the local broadcasts sent at the end of startCollector and
     * stopCollector.
     */
    public static final String trackingOffAction = AppEnvironment.intentAction("ACTION_TRACKING_OFF");
    public static final String trackingOnAction = AppEnvironment.intentAction("ACTION_TRACKING_ON");
    public static final String calibrateAction = AppEnvironment.intentAction("ACTION_CALIBRATE_SENSORS");
    public static final String extraValue = AppEnvironment.extraKey("EXTRA_VALUE");

	public CollectorService() {
		super(logTag);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		collectionManager = CollectionManager.getInstance();
		settings = ProfileStore.getInstance();
		collector = CollectorState.getInstance();
	}

	@Override
	protected void handleIntent(Intent intent) {
		// Once stopCollector has set tracking off, intents still queued or redelivered are dropped
		// here; these early returns come before the try, so nothing is flushed for them.
		if (settings.isTrackingDisabled()) {
			LogHelper.logErrorMessage(logTag,
					"collector disabled but intent delivered to CollectorAccuracyService: " +
							Intents.describeIntent(intent) + "; collector enabled=" + settings.isTrackingEnabled());
			return;
		}
		if (intent == null) {
			LogHelper.logWarning(logTag, "refusing to handle null intent");
			return;
		}
		
		// isCollectorRunning reads this mark, so every handled intent counts as collector
		// activity, including ones that fail below.
		collector.markCollectorRun();
		
		try {
			String action = intent.getAction();
			if (MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE.equals(action)) {
				MotionSamplingScheduler.collectMotionAndSteps();
			} else if (MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE_IN_DOZE.equals(action)) {
				MotionSamplingScheduler.onDozeModeEntered();
			} else if (CollectionRecycler.ACTION_RECYCLE_COLLECTION.equals(action)) {
				CollectionRecycler.handleRecycle(intent);
			} else if (LocationUpdater.ACTION_LOCATION_CHANGED.equals(action)) {
				LocationUpdater.handleLocation(intent);
			} else if (ActivityRecognitionHandler.ACTION_ACTIVITY_RECOGNITION.equals(action)) {
				ActivityRecognitionHandler.handleActivityRecognition(intent);
			} else if (calibrateAction.equals(action)) {
			    calibrateSensors();
			} else {
				// Unknown actions are reported rather than thrown, so one bad intent does not
				// break the queue.
				send(errorWithCause("service", "unknown action: " + action, null));
			}
		} catch (Exception ex) {
			logException(ex);
			collectionManager.addEvents(errorWithCause("service", "unhandled error in CollectorService", ex));
		} finally {
			collectionManager.flush();
		}
	}

	/**
	 * A true argument restarts the collector even when it looks alive; otherwise it starts only
	 * when isCollectorRunning sees no recent run.
	 */
	public static void startCollectorIfNotRunning(boolean scheduleAccuracyCheck) {
		boolean isCollectorRunning = isCollectorRunning();
		logDebug(logTag, "start Collector, force:" + scheduleAccuracyCheck +
				", collector running=" + isCollectorRunning);
		if (scheduleAccuracyCheck || !isCollectorRunning) {
			startCollector();
		} else if (debug) {
			logDebug(logTag, "already running, not forced");
		}
	}

	/**
	 * Old state machine timeouts are cancelled before the machine restarts, so a stale timeout
	 * cannot fire into the new run. The disabled check sits inside the lock, so a stop that has
	 * already turned tracking off prevents the start.
	 */
	private static void startCollector() {
		Context context = MovesApplication.getContext();
		try {
			collectorLock.lock();

			if (ProfileStore.getInstance().isTrackingDisabled()) {
				logDebug(logTag, "collector disabled, not starting");
				return;
			}

			logDebug(logTag, "starting collector");
			send(Event.collectorStart(context));
			send(Event.deviceReport());
			CollectorAccuracyService.cancelStateMachineTimeouts();
			CollectorAccuracyService.restartStateMachine();
			CollectionRecycler.scheduleRecycle();
			MotionSamplingScheduler.scheduleDozeSampling();
			UploadService.scheduleCollectionUploads();
			AccountSyncService.scheduleDailySync();
			ActivityNotificationService.scheduleDailyNotification(0);
			ActivityNotificationService.scheduleReminder();
			LocationServiceUpsellService.scheduleUpsell();
			StepDetectorManager.startStepDetection();
			StepCounterManager.startStepCounting();
			enableBroadcastReceivers(context);
			registerPowerStateReceiver(context);
			registerIdleModeReceiver(context);
			
			// broadcast the tracking state locally
			broadcastManager.sendBroadcast(new Intent(trackingOnAction));
			
			// Now that tracking is on, any pending schedule to start it later and the
			// start-on-charge flag are cleared.
			CollectorState collectorState = CollectorState.getInstance();
			collectorState.clearTrackingSchedule();
			collectorState.disableStartOnCharge();
		} finally {
			collectorLock.unlock();
			// Runs after the lock is released on every path, including the disabled early return,
			// calling the connectivity receiver directly with a null intent as if a connectivity
			// change had arrived.
			new ConnectivityChangedReceiver().onReceive(context, null);
		}
	}

	/**
	 * Tracking is set off and committed first, so handleIntent's disabled check refuses any intent
	 * still handled while the rest is torn down. Clearing the run mark next makes
	 * isCollectorRunning return false at once.
	 */
	public static void stopCollector() {
		Context context = MovesApplication.getContext();
		
		try {
			collectorLock.lock();
			logDebug(logTag, "stopping collector");
			send(Event.backgroundStop());
			ProfileStore.getInstance().setTrackingEnabled(false).commitChanges();
			CollectorState.getInstance().clearCollectorRun();

			CollectorAccuracyService.stopStateMachine();
			CollectorAccuracyService.cancelStateMachineTimeouts();
			MotionSamplingScheduler.cancelMotionSampling();
			MotionSamplingScheduler.cancelDozeSampling();
			CollectionRecycler.cancelRecycle();
			UploadService.cancelCollectionUploads();
			AccountSyncService.cancelDailySync();
			ActivityNotificationService.unscheduleDailyNotifications();
			ActivityNotificationService.cancelDailyAlarm();
			StepDetectorManager.stopStepDetection();
			StepCounterManager.stopStepCounting();
			unregisterPowerStateReceiver(context);
			unregisterIdleModeReceiver(context);
			disableBroadcastReceivers(context);
			stopAllServices();
	
			CollectionManager.getInstance().flush().clear();
			
			// broadcast the tracking state locally
			broadcastManager.sendBroadcast(new Intent(trackingOffAction));
		} finally {
			collectorLock.unlock();
		}
	}

	/**
	 * Determines collector state by time since last sample.
	 * @return Is the Collector running?
	 */
	public static boolean isCollectorRunning() {
		// elapsedRealtime keeps counting through deep sleep and ignores wall clock changes; the
		// stored last run is compared against it.
		long now = SystemClock.elapsedRealtime();
		long lastRun = CollectorState.getInstance().getLastCollectorRun();
		long timeSinceLastRunInMs = now - lastRun;

		if (debug) {
			logDebug(logTag, "time since collector component last run: " + DateUtils.formatElapsedTime(timeSinceLastRunInMs / 1000) + ", now: " + now + ", last: " + lastRun);
		}

		// A zero mark means the collector never ran or was cleared by stopCollector. Otherwise it
		// counts as running if an intent was handled in the last 60 seconds: now 500000 and last
		// 450000 give 50000 ms, running; last 430000 gives 70000 ms, not running.
		return lastRun != 0 && timeSinceLastRunInMs < 60000;
	}

	/**
	 * Stops each app service by explicit intent, including this one, and cancels the pending
	 * history sync; stopCollector calls it after cancelling the schedules.
	 */
	public static void stopAllServices() {
		Context ctx = MovesApplication.getContext();
		logDebug(logTag, "stopping all services");
		ctx.stopService(new Intent(ctx, CollectorAccuracyService.class));
		ctx.stopService(new Intent(ctx, CollectorService.class));
		ctx.stopService(new Intent(ctx, UploadService.class));
		ctx.stopService(new Intent(ctx, DownloadService.class));
		ctx.stopService(new Intent(ctx, AccountSyncService.class));
		ctx.stopService(new Intent(ctx, ActivityNotificationService.class));
		ctx.stopService(new Intent(ctx, NetworkOperationsService.class));
		AccountSyncService.cancelHistorySync();
	}

	// registers the power state receiver for battery events
	private static synchronized void registerPowerStateReceiver(Context context) {
		if (powerStateReceiver == null) {
			powerStateReceiver = new PowerStateChangedReceiver();
		}
		
   	    // Battery changed is a sticky broadcast that only runtime-registered receivers get, which
   	    // is why this receiver is registered in code here.
   	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(powerStateReceiver, intentFilter);
	}
	
	@TargetApi(23)
	private static synchronized void registerIdleModeReceiver(Context context) {
	    // Device idle mode broadcasts exist only from API 23; on older devices nothing is
	    // registered and the field stays null.
	    if (Build.VERSION.SDK_INT < 23) {
	        return;
	    }
	    if (idleModeReceiver == null) {
	        idleModeReceiver = new IdleModeChangeReceiver();
	    }
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
	    context.registerReceiver(idleModeReceiver, intentFilter);
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is reported and the field is left as it was.
	 */
	private static synchronized void unregisterPowerStateReceiver(Context context) {
		try {
            if (powerStateReceiver != null) {
            	context.unregisterReceiver(powerStateReceiver);
            	powerStateReceiver = null;
            }
		} catch (IllegalArgumentException e) {
			EventSender.send(errorMessage("service", "error unregistering powerStateChangeReceiver, never registered?"));
		}
	}
	
	@TargetApi(23)
	private static synchronized void unregisterIdleModeReceiver(Context context) {
	    if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (idleModeReceiver != null) {
                    context.unregisterReceiver(idleModeReceiver);
                    idleModeReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                EventSender.send(errorMessage("service", "error unregistering idleModeChangeReceiver, never registered?"));
            }
	    }
	}

	/**
	 * Issues an intent to recycle the collection. This is not to be confused
	 * with "clearing" the collection.
	 *
	 */
	public static void recycleCollection(Context context, int startId) {
		// A null context is only logged; no recycle is started. The intent goes to AlarmReceiver,
		// which passes it on to this service with a wake lock.
		if (context == null) {
			LogHelper.logWarning(logTag, "called recycle collection with null context");
		}
		else {
			context.sendBroadcast(CollectionRecycler.createRecycleIntent(startId));
		}
	}

	/**
	 * Target of alarm broadcasts: every intent is redirected to CollectorService with its action
	 * and extras, under a wake lock that onHandleIntent releases after handling.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		public AlarmReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			CollectorService.startWithWakeLock(context, intent.setClass(context, CollectorService.class));
		}
	}

	/**
	 * Unlike AlarmReceiver, it forwards only location changed intents; other actions and null
	 * intents are ignored.
	 */
	public static class LocationReceiver extends BroadcastReceiver {

		public LocationReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (LocationUpdater.ACTION_LOCATION_CHANGED.equals(action)) {
				CollectorService.startWithWakeLock(context, intent.setClass(context, CollectorService.class));
			}
		}
	}

	/**
	 * Component enabled state is stored by the package manager and persists until stopCollector
	 * disables it again.
	 */
	private static void enableBroadcastReceivers(Context context) {

		if (debug) LogHelper.logDebug(logTag, "enabling broadcast receivers");

		for (Class receiverClass : receiverClasses) {
			setReceiverEnabled(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		}
		
		if (Build.VERSION.SDK_INT >= 23) {
		    setReceiverEnabled(context, IdleModeChangeReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		}
	}

	private static void disableBroadcastReceivers(Context context) {

		if (debug) LogHelper.logDebug(logTag, "disabling broadcast receivers");

		for (Class receiverClass : receiverClasses) {
			setReceiverEnabled(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}
		
		if (Build.VERSION.SDK_INT >= 23) {
            setReceiverEnabled(context, IdleModeChangeReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
	}

	private static void setReceiverEnabled(Context context, Class receiverClass, int newState) {
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(new ComponentName(context, receiverClass), newState, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Measures the sensor delay needed for 20 Hz sampling; the result is only logged, and a
	 * failure is logged and reported without reaching handleIntent's error path.
	 */
	private void calibrateSensors() {
        logDebug(logTag, "calibrating sensors");
        try {
            SensorManager sensorManager = MovesApplication.getSensorManager();
            SensorRateTester tester = new SensorRateTester(sensorManager, 1);
            long delay = tester.findDelayForHertz(20);
            logDebug(logTag, "tested delay is " + delay);
        } catch (Exception ex) {
            LogHelper.logError(logTag, "calibrating failed", ex);
            send(errorWithCause("calibrate-fail", ex.getMessage(), ex));
        }
	}
	
	/**
	 * Job scheduler entry point for motion sampling; it only forwards a take-sample intent to
	 * CollectorService with a wake lock.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static class MovesMotionSampleJobService extends JobService {
	    
	    @Override
	    public boolean onStartJob(final JobParameters params) {
	        Context context = getApplicationContext();
	        Intent intent = new Intent(MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE, null, context, CollectorService.class);
	        startWithWakeLock(context, intent);
	        // False tells the scheduler the job is already finished, since the work now runs in
	        // CollectorService.
	        return false;
	    }

        @Override
        public boolean onStopJob(JobParameters params) {
            // No work is held in the job, so there is nothing to reschedule when the system stops
            // it.
            return false;
        }
	}
}
