/*
 * Runs the collector's control loop on an IntentService worker thread, feeding each received
 * action (other than start and stop) as messages into a state machine built in onCreate, then
 * blocking on smWorkDone until a permit is released. Location and activity recognition are driven
 * through the public request and stop methods, which serialize access to each Play services client
 * with a one-permit semaphore. That permit is released in the same call, in the finally of the
 * start and remove helpers, or left held when a null client is being connected asynchronously.
 * After every intent both clients are disconnected and nulled, so the next request builds a fresh
 * one. Failures are reported and queued in pendingEvents, which onDestroy flushes.
 */
package com.allalix.moves.collector.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.allalix.moves.AppConfig;
import com.allalix.moves.ConfigStrings;
import com.allalix.moves.EventDispatcher;
import com.allalix.moves.AppSettings;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.IntentFormatter;
import com.allalix.moves.provider.MovesContract$Event;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ManagerService extends WakeLockIntentService {
	
	public final static String ACTION_STATE_START = ConfigStrings.get("STATE_START");
	public final static String ACTION_STATE_TIMEOUT = ConfigStrings.get("STATE_TIMEOUT");
	public final static String ACTION_STATE_STOP = ConfigStrings.get("STATE_STOP");
	public final static String ACTION_ACTIVITY_RECOGNIZED = ConfigStrings.get("ACTION_ACTIVITY_RECOGNIZED");
	
	final static boolean DEBUG = AppConfig.DEBUG;
	static int maxRetries = 10;
	static int retryDelay = 1;
	static int timeoutSeconds = 60;
	final static String TAG = Logger.getTag(ManagerService.class);
	
	private StateMachine stateMachine;
	
	AppSettings collectorSettings;
	EventDispatcher movesApp;
	/**
	 * Filled only by recordEvent; nothing is written out until onDestroy hands the whole list to
	 * EventDispatcher.flushEvents.
	 */
	ArrayList<MovesContract$Event> pendingEvents = new ArrayList<MovesContract$Event>();
	
	StepStore activityTracker;
	
	/**
	 * Starts with zero permits in onCreate, so the acquire in onHandleIntentWakeLocked blocks
	 * until another thread releases one.
	 */
	Semaphore smWorkDone;
	
	/**
	 * Each lock starts with one permit and guards the client field below it; a second acquire
	 * blocks while a request or stop call still holds the permit.
	 */
	Semaphore activityClientLock;
	ActivityRecognitionClient activityClient;
	Semaphore locationClientLock;
	LocationClient locationClient;
	
	public ManagerService() {
		super(ManagerService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (DEBUG) { Logger.debug(TAG, "onCreate"); }
		
		this.movesApp = EventDispatcher.getInstance(this);
		this.collectorSettings = this.movesApp.getSettings();
		this.activityTracker = this.movesApp.getStepStore();
		this.smWorkDone = new Semaphore(0);
		this.locationClientLock = new Semaphore(1);
		this.activityClientLock = new Semaphore(1);
		
		// Looper.myLooper() returns the looper of the thread running onCreate, the main thread for
		// a service, so state machine messages are handled there and not on the worker thread that
		// runs onHandleIntentWakeLocked.
		this.stateMachine =  new StateMachineHandler(this, Looper.myLooper());
		this.stateMachine.start();
	}
	
	@Override
	public void onDestroy() {
		if (DEBUG) { Logger.debug(TAG, "onDestroy"); }
		this.stateMachine.quit();
		
		EventDispatcher.flushEvents(this, this.pendingEvents);
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntentWakeLocked(Intent intent) {
		final String action = intent.getAction();
		if (DEBUG) { Logger.debug(TAG, "onHandleIntentWakeLocked " + action); }
		
		// The start action does no work here and only reaches the disconnects below; stop is
		// checked before isCollectorDisabled, so it is honoured even when the collector is
		// disabled.
		if (!ACTION_STATE_START.equals(action)) {
			if (ACTION_STATE_STOP.equals(action)) {
				if (DEBUG) { Logger.debug(TAG, "Stopping sm"); }
				this.stateMachine.sendStop();
			} else if (this.collectorSettings.isCollectorDisabled()) {
				Logger.error(TAG, "collector disabled but intent " +
						"delivered to ManagerService: " + IntentFormatter.format(intent));
			} else {
				// beginWork runs only on the path that drives the state machine; a timeout has its
				// own send, and any other action, including activity recognition results, is
				// passed on as a message carrying the intent.
				this.activityTracker.beginWork();
				try {
					if (ACTION_STATE_TIMEOUT.equals(action)) {
						this.stateMachine.sendTimeout();
					} else {
						// forward message through state machine
						this.stateMachine.sendMessage(
							this.stateMachine.obtainMessage(0, intent));
					}
					// Queued behind the message sent just above; a looper handles its queue in
					// order, so this marker is processed only after that work.
					this.stateMachine.sendMessage(
						this.stateMachine.obtainMessage(Integer.MIN_VALUE));
					try {
						if (DEBUG) { Logger.debug(TAG, "waiting for sm to complete work");}
						// Blocks until a permit is released on smWorkDone; an interrupt only logs
						// a warning and execution continues to the disconnects.
						this.smWorkDone.acquire();
					} catch (InterruptedException ie) {
						Logger.warn(TAG, "interrupted while waiting sm to complete");
					}
				} catch (Exception e) {
					Logger.error(TAG, "unhandled error", e);
					EventDispatcher.reportError(e);
					recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
				}
			}
		}
		
		// Both clients are disconnected after every intent, whatever its action; each disconnect
		// first takes its client's lock, so it waits while a permit is still held elsewhere.
		if (DEBUG) { Logger.debug(TAG, "sm completed, disconnecting"); }

		// disconnect clients, if connected
		disconnectLocationClient();
		disconnectActivityClient();
		
		if (DEBUG) { Logger.debug(TAG, "onHandleIntentWakeLocked " + action + " returning"); }
	}
	
	private void recordEvent(MovesContract$Event e) {
		this.pendingEvents.add(e);
	}
		
	// --- Activity Recognition ---------------------------------------------
	
	private void disconnectActivityClient() {
		// acquire lock before messing with activity client
		try {
			// On interruption the method returns without touching the client, so activityClient
			// can survive into the next intent.
			this.activityClientLock.acquire();
		} catch (Exception e) {
			// interrupted
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			Logger.error(TAG, "disconnectActivityRecognitionClient interrupted!");
			return;
		}
		
		try {
			if (this.activityClient != null) {
				// A client that is still connecting is disconnected too; one that is neither
				// connecting nor connected only logs a warning.
				if (this.activityClient.isConnecting() || this.activityClient.isConnected()) {
					if (DEBUG) { Logger.debug(TAG, "Disconnecting activity recognition client"); }
					this.activityClient.disconnect();
				} else {
					Logger.warn(TAG, "Disconnecting activity recognition client, but not connected!");
				}
			}
			// Nulled whenever no exception is thrown, so the next request builds a new client
			// instead of reusing a disconnected one.
			this.activityClient = null;
		} catch (Exception e) {
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
		} finally {
			// release the lock
			this.activityClientLock.release();
		}
	}
	
	/**
	 * Built identically on each call (same action, target class and request code 0), so
	 * removeActivityUpdates passes a PendingIntent matching the one given to
	 * requestActivityUpdates.
	 */
	private PendingIntent getActivityPendingIntent() {
		Intent serviceIntent = new Intent(ACTION_ACTIVITY_RECOGNIZED, null, this, ManagerService.class);
		return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Expects the caller to hold activityClientLock and a connected activityClient; the finally
	 * releases the permit whether or not the request succeeds. interval is in milliseconds and
	 * logged as seconds.
	 */
	private void startActivityUpdates(long interval) {
		try {
			if (DEBUG) {
				Logger.debug(TAG, "Activity recognition client connected, starting updates, interval " +
						interval / 1000);
				recordEvent(MovesContract$Event.createActivityState("start", "interval " + interval));
			}
			this.activityClient.requestActivityUpdates(interval, getActivityPendingIntent());
		} catch (Exception e) {
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
		} finally {
			this.activityClientLock.release();
		}
	}
	
	/**
	 * Same contract as startActivityUpdates: entered with the permit held, as
	 * stopActivityRecognitionUpdates does for a connected client, and the finally releases it.
	 */
	final void removeActivityUpdates() {
		try {
			if (DEBUG) {
				Logger.debug(TAG, "Activity recognition client connected, stopping updates");
				recordEvent(MovesContract$Event.createActivityState("stop", null));
			}
			this.activityClient.removeActivityUpdates(getActivityPendingIntent());
		} catch (Exception e) {
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
		} finally {
			this.activityClientLock.release();
		}
	}
	
	public void stopActivityRecognitionUpdates() {
		// acquire activity lock
		try {
			// Each non-null branch below releases this permit, directly or through
			// removeActivityUpdates; in the null branch it stays held when the method returns.
			this.activityClientLock.acquire();
		} catch (Exception e) {
			// interrupted
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			Logger.error(TAG, "stopActivityRecognitionUpdates interrupted", e);
			return;
		}
		
		if (DEBUG) { Logger.debug(TAG, "Stopping activity recognition updates"); }
		if (this.activityClient == null) {
			
			try {
				// connect is asynchronous, so this returns before the new client is connected; the
				// callback is built with -1 as its second argument.
				ActivityCallback ac = new ActivityCallback(this, -1);
				if (DEBUG) { Logger.debug(TAG, "Connecting activity recognition client"); }
				
				// the callback handles the client's asynchronous connection
				this.activityClient = new ActivityRecognitionClient(this, ac, ac);
				this.activityClient.connect(); 
			} catch (Exception e) {
				EventDispatcher.reportError(e);
				recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			}
		} else if (this.activityClient.isConnected()) {
			removeActivityUpdates();
		} else if (this.activityClient.isConnecting()) {
			Logger.warn(TAG, "Stopping activity recognition updates, but activity recognition client connecting!");
			this.activityClientLock.release();
		} else {
			Logger.warn(TAG, "Stopping activity recognition updates, but activity recognition client not connected!");
			this.activityClientLock.release();
		}
	} // stopActivityRecognitionUpdates
		
	// --- Location Client --------------------------------------------------
	
	private void disconnectLocationClient() {
		// acquire lock before messing with location client
		try {
			// An interrupted acquire returns early and leaves locationClient untouched.
			this.locationClientLock.acquire();
		} catch (Exception e) {
			// interrupted
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			Logger.error(TAG, "disconnectLocationClient interrupted!", e);
			return;
		}
		
		// There is no catch here: an exception from the client leaves through the caller after the
		// finally releases the lock, and the activity disconnect that follows it in
		// onHandleIntentWakeLocked is then skipped.
		try {
			if (this.locationClient != null) {
				if (this.locationClient.isConnected() || this.locationClient.isConnecting()) {
					if (DEBUG) { Logger.debug(TAG, "Disconnecting location client"); }
					this.locationClient.disconnect();
				} else {
					Logger.warn(TAG, "Disconnecting location client, but not connected");
				}
			}
			this.locationClient = null;
		} finally {
			// release the lock
			this.locationClientLock.release();
		}
	}
	
	/**
	 * Location updates are delivered to CollectorService rather than to this service; building the
	 * same intent with request code 0 lets removeLocationUpdates name the same registration.
	 */
	private PendingIntent getLocationPendingIntent() {
		Intent serviceIntent = new Intent(CollectorService.ACTION_LOCATION_UPDATE, null, this, CollectorService.class);
		return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * NOTE: caller must acquire locationClientLock
	 */
	final void startLocationUpdates(int priority, long interval, long fastest, float smallestDisplacement,
			long expiration) {
		// The finally releases locationClientLock on success and on failure, which is why the
		// caller must already hold it.
		try {
			if (DEBUG) {
				Logger.debug(TAG, "Location client connected, starting updates, priority " +
						priority + " interval " + interval / 1000 + " fastest " + fastest +
						" duration " + expiration / 1000);
			}
			// interval and fastest are in milliseconds; the debug output divides by 1000 to show
			// seconds.
			LocationRequest req = LocationRequest.create().
					setFastestInterval(fastest).setInterval(interval).
					setSmallestDisplacement(smallestDisplacement).
					setPriority(priority);
			
			// only set expiration if above 0, otherwise NO EXPIRATION is set
			if (expiration > 0) {
				// Example: expiration 0 or negative sets no expiry, while 600000 makes the request
				// expire after 600 seconds.
				req.setExpirationDuration(expiration);
			}
			this.locationClient.requestLocationUpdates(req, getLocationPendingIntent());
			if (DEBUG) {
				recordEvent(MovesContract$Event.createLocationState("start", "prio " + priority +
						" interval " + interval / 1000 + " fastest " + fastest / 1000 +
						" duration " + expiration / 1000));
			}
		} catch (Exception e) {
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
		} finally {
			this.locationClientLock.release();
		}
	}
	
	final void removeLocationUpdates() {
		try {
			if (DEBUG) { Logger.debug(TAG, "Location client connected, stopping updates"); }
			this.locationClient.removeLocationUpdates(getLocationPendingIntent());
			if (DEBUG) { recordEvent(MovesContract$Event.createLocationState("stop", null)); }
		} catch (Exception e) {
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
		} finally {
			this.locationClientLock.release();
		}
	}
	
	private void requestLocations(int priority, long interval, long fastest, float smallestDisplacement,
			long expiration) {
		
		try {
			// Every branch below releases this permit except a successful connect of a new client,
			// where it stays held after return.
			this.locationClientLock.acquire();
		} catch (Exception e) {
			// interrupted
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			Logger.error(TAG, "startLocationUpdates interrupted!", e);
			return;
		}
	
		if (DEBUG) {
			Logger.debug(TAG, "Requesting locations with " + priority +
					" priority, interval " + interval / 1000 + " duration " + expiration / 1000);
		}
		
		// if there is no client, create a new one and pass the requested update
		// parameters. upon connection, updates will be requested with this params
		if (this.locationClient == null) {
			
			try {
				// The request parameters are stored in the callback because connect returns before
				// the client is connected, so the request cannot be issued here.
				LocationCallback lc = new LocationCallback(this, priority, interval, fastest, smallestDisplacement, expiration);
				if (DEBUG) { Logger.debug(TAG, "Connecting location client"); }
				this.locationClient = new LocationClient(this, lc, lc);
				this.locationClient.connect(); // async
			} catch (Exception e) {
				EventDispatcher.reportError(e);
				recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
				// Only a failed construction or connect releases the permit in this branch.
				this.locationClientLock.release();
			}
			
		} else if (this.locationClient.isConnected()) {
			// A connected client gets the request at once; startLocationUpdates releases the
			// permit.
			startLocationUpdates(priority, interval, fastest, smallestDisplacement, expiration);
		} else {
			// A client that exists but is not connected, for example still connecting, gets no
			// request: the parameters are dropped, an error event is queued and the permit
			// released.
			Logger.warn(TAG, "Requesting location updates, but location client not connected!");
			recordEvent(MovesContract$Event.createLocationState("error", "requesting locations with priority " +
					priority + " interval " + interval / 1000 + " but not connected"));
			this.locationClientLock.release();
		}
	}
	
	public void stopLocationUpdates() {
		
		try {
			this.locationClientLock.acquire();
		} catch (Exception e) {
			// interrupted
			EventDispatcher.reportError(e);
			recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
			Logger.error(TAG, "stopLocationUpdates interrupted!", e);
			return;
		}
	
		if (DEBUG) { Logger.debug(TAG, "Stopping location updates"); }

		// if there is no client, create a new one; the callback takes over
		// once it is connected
		if (this.locationClient == null) {
			
			try {
				// Built without request parameters, unlike the callback in requestLocations; the
				// permit stays held after a successful connect.
				LocationCallback lc = new LocationCallback(this);
				if (DEBUG) { Logger.debug(TAG, "Connecting location client"); }
				this.locationClient = new LocationClient(this, lc, lc);
				this.locationClient.connect(); // async
			} catch (Exception e) {
				EventDispatcher.reportError(e);
				recordEvent(MovesContract$Event.create("service", "unhandler error in manager service", e));
				this.locationClientLock.release();
			}
			
		} else if (this.locationClient.isConnected()) {
			// removeLocationUpdates uses the same CollectorService PendingIntent as the request,
			// and releases the permit.
			removeLocationUpdates();
		} else {
			
			Logger.error(TAG, "Stopping location updates, but location client not connected!");
			this.locationClientLock.release();
		}
		
	}
	
	
	/**
	 * Each of these three wrappers only picks the LocationRequest priority passed to
	 * requestLocations; PRIORITY_NO_POWER receives only locations that other clients cause to be
	 * computed.
	 */
	public void requestNoPowerLocations(long interval, long fastest, float smallestDisplacement,
			long expiration) {
		
		if (DEBUG) {
			Logger.debug(TAG, "Requesting no power locations");
		}
		requestLocations(LocationRequest.PRIORITY_NO_POWER, interval, fastest, smallestDisplacement,
				expiration);
	}
	
	public void requestLowAccuracyLocations(long interval, long fastest, float smallestDisplacement,
			long expiration) {
		if (DEBUG) {
			Logger.debug(TAG, "Requesting low accuracy locations");
		}
		// Balanced power accuracy is the priority chosen for low accuracy requests.
		requestLocations(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, interval, fastest, smallestDisplacement,
				expiration);
	}


	public void requestHighAccuracyLocations(long interval, long fastest, float smallestDisplacement,
			long expiration) {
		if (DEBUG) {
			Logger.debug(TAG, "Requesting high accuracy locations");
		}
		// High accuracy is the only priority here that asks for the most precise fixes, at the
		// highest power cost.
		requestLocations(LocationRequest.PRIORITY_HIGH_ACCURACY, interval, fastest, smallestDisplacement,
				expiration);
	}

}
