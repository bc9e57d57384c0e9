package com.allalix.moves.collector.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An intent service that assumes a partial wake lock - either when starting itself or while being
 * handled.
 * 
 * Releases the wake locks taken for an intent after the work is done. The number of wake locks
 * taken for an intent is kept in the intent itself.
 *
 */
public abstract class WakeLockIntentService extends IntentService {

	private final static boolean debug = AppFlags.debugMode;
	/**
	 * One partial wake lock shared by all subclasses and reference counted, so every acquire needs
	 * a matching release before the device may sleep.
	 */
	private static volatile WakeLock wakeLock;
	
	private static final String logTag = LogHelper.tagFor(WakeLockIntentService.class);
	/**
	 * Only for logging the acquire and release balance; it does not drive any decision.
	 */
	private static final AtomicInteger activeWakeLocks = new AtomicInteger();
	
	public WakeLockIntentService(String name) {
		super(name);
	}

	private static synchronized WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		WakeLock localWakeLock = getWakeLock(getApplicationContext());

		// redelivered intents take a wake lock again
		boolean redelivery = (flags & START_FLAG_REDELIVERY) != 0;

		synchronized (WakeLockIntentService.class) {
			// The extra holds how many locks were taken for this intent. Example:
			// startWithWakeLock stores 1, so the count here is 2 and no second lock is taken; a
			// plain startService has no extra, so the count is 1 and the lock is taken here.
			int wakeLockCount = 1 + intent.getIntExtra("MOVES_WAKELOCKCOUNT", 0);

			// check that a wakeLock was not already taken for this intent
			if (wakeLockCount == 1 || redelivery) {
				localWakeLock.acquire();
				// One lock is held for the intent now (a redelivered intent's earlier locks ended
				// with the old process), so onHandleIntent releases exactly one.
				intent.putExtra("MOVES_WAKELOCKCOUNT", 1);

				int acquiredLocks = activeWakeLocks.incrementAndGet();
				LogHelper.logDebug(logTag, "WakeLock acquire, balance " + acquiredLocks);
			}
		}

		super.onStartCommand(intent, flags, startId);
		
		return START_REDELIVER_INTENT | START_FLAG_REDELIVERY;
	}

	/**
	 * Aquires a wake lock and then sends the intent to this service, so the
	 * service will not fall asleep before it received the intent.
	 */
	public static void startWithWakeLock(Context ctx, Intent startIntent) {
		// The application context is used so the shared wake lock is not tied to a short-lived
		// caller.
		Context appContext = ctx.getApplicationContext();

		WakeLock localWakeLock = getWakeLock(appContext);
		// The lock is taken before startService, because the service may start only later and the
		// device could sleep in between.
		localWakeLock.acquire();

		int acquiredLocks = activeWakeLocks.incrementAndGet();
		LogHelper.logDebug(logTag, "WakeLock aquire, balance " + acquiredLocks);
		
		startIntent.putExtra("MOVES_WAKELOCKCOUNT", 1 + startIntent.getIntExtra("MOVES_WAKELOCKCOUNT", 0));
		ctx.startService(startIntent);
	}

	protected static void releaseWakeLock(Context ctx) {
		WakeLock localWakeLock = getWakeLock(ctx);
		
		synchronized (WakeLockIntentService.class) {
			// A release is skipped when the lock is not held, so an over-count in the extra cannot
			// make release throw.
			if ( localWakeLock.isHeld() ) {
				localWakeLock.release();
				int acquiredLocks = activeWakeLocks.decrementAndGet();
				LogHelper.logDebug(logTag, "WakeLock release, balance " + acquiredLocks);
			} else {
				
				LogHelper.logDebug(logTag, "WakeLock no-op, balance " + activeWakeLocks.get() + ", leaving onHandleIntent where no lock was held");
				
			}
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (debug) {
			LogHelper.logDebug(logTag, "onHandleIntent " + getClass().getSimpleName());
		}

		// The finally block releases the locks even when handleIntent throws.
		try {
			handleIntent(intent);
		} finally {
			int saveWakeLockCount = intent.getIntExtra("MOVES_WAKELOCKCOUNT", 0);

			if (debug) {
				LogHelper.logDebug(logTag, "onHandleIntent " + getClass().getSimpleName() + " returning, wakelockCount " + saveWakeLockCount);
			}

			// Releases exactly as many times as the extra says; 0 or a missing extra releases
			// nothing.
			for(int i = saveWakeLockCount; --i >= 0; ) {
				releaseWakeLock(getApplicationContext());
			}
			// Removing the extra keeps the same intent object from being released twice.
			intent.removeExtra("MOVES_WAKELOCKCOUNT");
		}
	}
	
	protected abstract void handleIntent(Intent intent);
}
