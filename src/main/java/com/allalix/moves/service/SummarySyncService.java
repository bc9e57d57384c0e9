/*
 * Runs summary sync requests in a started service. Each start command becomes a SyncEntry built
 * from the intent's data URI and start id, and it is posted as message 1, after a retry delay, to
 * a handler on a background HandlerThread. Results come back through the same handler as message
 * 2, carrying a result code and a message number. onCreate builds the handler, executor, store and
 * step collector that the later calls use, and onDestroy stops the executor and the looper, then
 * dispatches the collected entries. removeEntry chooses which start id to stop with, based on the
 * pending map and on any queued sync messages.
 */
package com.allalix.moves.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.allalix.moves.BuildConfig;
import com.allalix.moves.ConfigStrings;
import com.allalix.moves.EventDispatcher;
import com.allalix.moves.collector.service.StepStore;
import com.allalix.moves.data.Store;
import com.allalix.moves.data.StoreProvider;
import com.allalix.moves.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SummarySyncService extends Service {

	final static String logTag = Logger.makeTag(SummarySyncService.class);
	final static boolean DEBUG = BuildConfig.DEBUG;

	public final static String callbackExtraKey = ConfigStrings.qualify("EXTRA_CALLBACK");
	
	private SyncHandler handler;
	ExecutorService executor;
	StepStore collector;
	ContentResolver contentResolver;
	
	/**
	 * Holds the pending entries keyed by URI; removeEntry removes by entry.uri and uses the map's
	 * remaining size to decide whether the service may stop.
	 */
	ConcurrentHashMap pendingEntries;
	ArrayList entries;

	Store store;
	
	private int lastStartId;

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate() {
		
		HandlerThread thread = new HandlerThread(
				SummarySyncService.class.getSimpleName(),
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		handler = new SyncHandler(this, thread.getLooper());
		contentResolver = getContentResolver();
		
		pendingEntries = new ConcurrentHashMap();
		
		store = StoreProvider.getStore(this);
		
		// Four core threads over an unbounded PriorityBlockingQueue: the pool never grows past its
		// core size, so the 10-second keep-alive does not apply, and queued tasks are taken in
		// priority order rather than in arrival order.
		executor = new ThreadPoolExecutor(
				4, 4,
				10L, TimeUnit.SECONDS,
				new PriorityBlockingQueue());

		collector = StepStore.getInstance(this);

		entries = new ArrayList();
	}
	

	@Override
	public int onStartCommand(Intent intent, int requestFlags, int startId) {
		
		if (DEBUG)
			Logger.debug(logTag, "onStartCommand, startId: " + startId);

		// Kept so that removeEntry can stop with the newest start id once no entries and no sync
		// messages are left.
		lastStartId = startId;

		SyncEntry entry = new SyncEntry(intent.getData(), startId);

		if (intent.hasExtra(callbackExtraKey))
			entry.pendingIntent = (PendingIntent) intent.getParcelableExtra(callbackExtraKey);

		scheduleSync(entry);
		
		// If the process is killed before a stopSelf covers this start id, the system restarts the
		// service and redelivers this same intent.
		return START_REDELIVER_INTENT;
	}
	
	
	final void scheduleSync(SyncEntry entry) {
 
		// With attempts counted 1, 2, 3 and so on, the delays are 1500, 1500, 3000, 6000, 12000,
		// 24000 and 48000 ms; an eighth attempt would be 96000 ms, which is over the 60000 ms cap,
		// so it reports code 2 instead.
		entry.attempts++;
		
		// first two attempts use the base delay, later ones double it
		if (entry.attempts <= 2)
			entry.delayMs = 1500L;
		else
			entry.delayMs *= 2;

		if (entry.delayMs <= 60000L) {
            Message message = handler.obtainMessage(1);
			message.obj = entry;
			handler.sendMessageDelayed(message, entry.delayMs);
			if (DEBUG)
				Logger.debug(logTag, "scheduled summary sync request entry: " + entry);
		} else {
	        Logger.warn(logTag, "max timeout reached, giving up with entry: " + entry);
	        reportResult(entry, 2, 0);
		}
	}
	
	
	final void reportResult(SyncEntry entry, int code, int message) {
		
			// Message 2 carries the code as arg1 and the message as arg2, so results are handled
			// on the same background thread as the sync messages.
			handler.sendMessage(
					handler.obtainMessage(2,
					code, message, entry));
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onDestroy() {
		if (DEBUG)
			Logger.debug(logTag, "onDestroy, shutdown executor");
		executor.shutdownNow(); // cancel all pending / running tasks
		// Quitting the looper discards its queued messages, including delayed retries that have
		// not yet fired.
		handler.getLooper().quit();

		EventDispatcher.dispatchAll(this, entries);
	}


	final void removeEntry(SyncEntry entry) {
		SyncEntry removedEntry = (SyncEntry) pendingEntries.remove(entry.uri);
		int remaining = pendingEntries.size();
		if (removedEntry != null) {
			// Stops with the newest start id only when this was the last pending entry and no sync
			// message is still queued; otherwise an entry older than the newest start stops with
			// its own id.
			if ((!handler.hasMessages(1)) && (remaining == 0)) {
				if (DEBUG)
					Logger.debug(logTag, "removed entry: " + removedEntry + ", no upcoming messages and "
							+ " last entry removed, stopping service");
				stopSelf(lastStartId);
				return;
			} else if (entry.startId < lastStartId) {
				Logger.debug(logTag, "removed entry: " + removedEntry + ", some upcoming sync messages "
						+ " or entries still running, stopping with entry id, entires pending: " + remaining);
				stopSelf(entry.startId);
			}
		} else {
			Logger.warn(logTag, "no such entry to remove: " + entry.uri);
		}
	}
}
