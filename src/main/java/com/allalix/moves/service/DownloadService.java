package com.allalix.moves.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.format.DateUtils;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

/**
 * Handles download requests for specified dates; retry with exponential backoff.
 * <p/>
 * Whether a serial request or not defines on which executor the actual background call
 * will run; if serial executor it will be coming one after another. If pooled executor up to
 * 4 threads are allowed to run in parallel.
 */
public class DownloadService extends Service {

    static final String logTag = LogHelper.tagFor(DownloadService.class);
    static final boolean debug = AppFlags.debugMode;

    public static final String downloadAllAction = AppEnvironment.intentAction("ACTION_DOWNLOAD_ALL");

    public static final String dateExtra = AppEnvironment.extraKey("EXTRA_DATE");
    public static final String serialExtra = AppEnvironment.extraKey("EXTRA_SERIAL");
    public static final String updateRecordsExtra = AppEnvironment.extraKey("EXTRA_UPDATE_RECORDS");

    /**
     * Handler for delayed sync messages, running on its own handler thread.
     */
    private DownloadHandler handler;

    /**
     * Current set of entries not handled yet.
     */
    ConcurrentHashMap<String, SyncEntry> pendingEntries;

    /**
     * Most recently used start id.
     */
    private int lastStartId;
    /**
     * Events collected here are sent together in onDestroy.
     */
    ArrayList<Event> events;

    SQLiteDatabase database;
    CollectorState collector;
    /**
     * Executors used for blocking sync calls.
     */
    private ExecutorService pooledExecutor, serialExecutor;

    public static Intent buildDownloadAllIntent(Context context) {
        return new Intent(downloadAllAction, null, context, DownloadService.class);
    }

    public static void startSync(Context context, String date) {
        // Any action other than downloadAllAction takes the single-date path. This sync action
        // therefore gives one parallel request that updates records by default.
        context.startService(new Intent("android.intent.action.SYNC", null, context,
                DownloadService.class).putExtra(dateExtra, date));
    }

    /**
     * Find dates between the user's first use date and the collector's pipeline start date
     * for which either the summary or the segments are not loaded to the database.
     * @param db An open database in order to scan.
     * @return Non-null array list of ISO dates with summary / segments having a gap.
     */
    public static ArrayList<String> findMissingDays(SQLiteDatabase db) {
        final ProfileStore settings = ProfileStore.getInstance();
        final LocalDate firstUseDate = new LocalDate(settings.getFirstUseDate());
        final CollectorState collector = CollectorState.getInstance();
        String pipelineStartDate = collector.getPipelineStartDate();
        // Empty until the pipeline has started; today is used then, as in SummaryFragment.
        if (pipelineStartDate.isEmpty()) {
            pipelineStartDate = SummaryTable.formatDate(DateHelper.today());
        }
        final LocalDate collectionStart = new LocalDate(
                SummaryTable.parseDate(pipelineStartDate));
        final HashSet<String> downloadedSummaries = SummaryTable.getDatesInRange(db,
                firstUseDate, collectionStart);
        final HashSet<String> downloadedSegments = SegmentTable.querySdatesBetween(db,
                firstUseDate, collectionStart);
        final ArrayList<String> missingDays = new ArrayList<>();
        // Walks back from the pipeline start to the first use date, both included, newest first.
        // First use three days before the start checks four dates. First use after the start gives
        // an empty list.
        for (LocalDate anchorDate = new LocalDate(collectionStart); anchorDate
                .compareTo(firstUseDate) >= 0; anchorDate = anchorDate.minusDays(1)) {
            final String date = SummaryTable.formatLocalDate(anchorDate);
            // A day counts as missing when either its summary or its segments are absent. The sets
            // must hold strings in the same form that formatLocalDate produces.
            if (!downloadedSummaries.contains(date) || !downloadedSegments.contains(date)) {
                missingDays.add(date);
            }
        }
        return missingDays;
    }

    @Override
    public void onCreate() {
        // Delayed retry and result messages are handled on this background-priority thread, off
        // the main thread.
        final HandlerThread handlerThread = new HandlerThread(DownloadService.class.getSimpleName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new DownloadHandler(this, handlerThread.getLooper());
        pendingEntries = new ConcurrentHashMap<>();
        collector = CollectorState.getInstance();
        events = new ArrayList<>();
        database = DatabaseHelper.getInstance().getWritableDatabase();
    }

    final MovesApi getApi() {
        return MovesApiProvider.getApiInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) LogHelper.logDebug(logTag, "onStartCommand, startId: " + startId);
        // null intent probably because of system re-start of app
        if (intent == null) {
            LogHelper.logWarning(logTag, "not starting with null intent, service restarted?");
            // No entry is created for a null intent. stopSelfResult stops only if startId is the
            // latest one.
            stopSelfResult(startId);
        } else {
            final String action = intent.getAction();
            // keep track of last start id to know when to stop
            this.lastStartId = startId;
            // download all missing previous days
            if (action != null && action.equals(downloadAllAction)) {
                // All backfill entries share this startId, run serially and skip record updates.
                for (String date : findMissingDays(database)) {
                    final SyncEntry entry = new SyncEntry(date, startId, true, false);
                    scheduleRetry(entry);
                }
            } else {
                // put to handler queue with retry params
                final SyncEntry entry = new SyncEntry(intent.getStringExtra(dateExtra),
                        startId, intent.getBooleanExtra(serialExtra, false),
                        intent.getBooleanExtra(updateRecordsExtra, true));
                // Serial defaults to false, and record updates default to true.
                scheduleRetry(entry);
            }
        }
        // If the process is killed, the system restarts the service with the last intent
        // redelivered.
        return START_REDELIVER_INTENT;
    }

    void scheduleRetry(SyncEntry entry) {
        // exponential backoff
        entry.count += 1;
        // Delays by attempt are 1500, 1500, 3000, 6000, 12000, 24000 and 48000 ms. The eighth
        // would be 96000, over one minute, so an entry gives up after seven scheduled attempts.
        // Even the first attempt waits 1.5 s.
        if (entry.count <= 2) {
            entry.delay = 1500;
        } else {
            entry.delay *= 2;
        }
        if (entry.delay <= DateUtils.MINUTE_IN_MILLIS) {
            // message 1: retry the entry after the delay
            final Message message = handler.obtainMessage(1);
            message.obj = entry;
            handler.sendMessageDelayed(message, entry.delay);
            if (debug) {
                LogHelper.logDebug(logTag, "scheduled summary sync request entry: " + entry);
            }
        } else {
            LogHelper.logWarning(logTag, "max timeout reached, giving up with entry: " + entry);
            // Result 2 reports the abandoned entry through the handler, with delay 0.
            notifyResult(entry, 2, 0);
        }
    }

    /**
     * Sends the result as arg1, the delay as arg2 and the entry as obj, to be handled on the
     * handler thread.
     */
    final void notifyResult(SyncEntry entry, int result, int delay) {
        // message 2: result of an entry
        handler.sendMessage(handler.obtainMessage(2, result, delay, entry));
    }

    /**
     * Binding is not active for syncs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (debug) LogHelper.logDebug(logTag, "onDestroy, stopping executors");
        // because of blocking, ensure to stop any executors regardless of queue state
        shutdownExecutors();
        // Ends the handler thread; delayed messages still queued are dropped.
        handler.getLooper().quit();
        try {
            // Waits for a message being handled to finish adding its events.
            handler.getLooper().getThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Events are sent after the executors and the handler thread have been stopped.
        EventSender.sendAll(events);
        super.onDestroy();
    }

    final void runEntry(SyncEntry entry) {
        if (entry.serial) {
            // sync requests that cannot be run in parallel
            if (serialExecutor == null) {
                // A single thread, so serial entries run one after another in submission order.
                serialExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            serialExecutor.execute(new SyncTask(DownloadService.this, entry));
        } else {
            if (pooledExecutor == null) {
                // Core and maximum are both 4 and the queue is unbounded, so the pool never grows
                // past 4 threads. Waiting tasks go into a PriorityBlockingQueue with no
                // comparator, so SyncTask must be Comparable, or queuing it throws
                // ClassCastException.
                pooledExecutor = new ThreadPoolExecutor(4, 4, 10,
                        TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
            }
            pooledExecutor.execute(new SyncTask(DownloadService.this, entry));
        }
    }

    private void shutdownExecutors() {
        if (serialExecutor != null) {
            // shutdownNow interrupts running tasks and returns those never started. Those are
            // dropped after their count is logged.
            final List runnables = serialExecutor.shutdownNow();
            if (runnables != null && !runnables.isEmpty()) {
                LogHelper.logWarning(logTag, "serial executor contained "
                        + runnables.size() + " entries when shutting down");
            }
        }
        if (pooledExecutor != null) {
            final List runnables = pooledExecutor.shutdownNow();
            if (runnables != null && !runnables.isEmpty()) {
                LogHelper.logWarning(logTag, "pooled executor contained "
                        + runnables.size() + " entries when shutting down");
            }
        }
    }

    final void removeEntry(SyncEntry entry) {
        // Entries are keyed by date, so two entries for one date share a slot. The second removal
        // ends in the warning below.
        final SyncEntry removed = pendingEntries.remove(entry.date);
        final int pending = pendingEntries.size();
        if (removed != null) {
            // Pending messages of type 1 are delayed attempts still waiting to run.
            if (handler.hasMessages(1) || pending != 0) {
                if (entry.startId < lastStartId) {
                    LogHelper.logDebug(logTag, "removed entry: " + removed
                            + ", some upcoming sync messages "
                            + " or entries still running, stopping with entry id"
                            + ", entires pending: " + pending);
                    // stopSelf(int) stops the service only when its id is the most recent start
                    // id. entry.startId is older here, so the service keeps running.
                    stopSelf(entry.startId);
                }
            } else {
                if (debug) LogHelper.logDebug(logTag, "removed entry: " + removed
                        + ", no upcoming messages and  last entry removed, stopping service");
                // Stops unless a start newer than lastStartId has arrived meanwhile.
                stopSelf(lastStartId);
            }
        } else {
            LogHelper.logWarning(logTag, "no such entry to remove: " + entry.date);
        }
    }

}
