package com.allalix.moves.collector;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.collector.model.TimeZoneEvent;
import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.motion.MotionCollectionWriter;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Owns the current collection and writes its data. Public calls post messages to the collection
 * thread (CollectionHandler); the data is buffered there and written to the database by flush,
 * recycle or clear. Calls made on the collection thread itself run directly.
 */
public final class CollectionManager {

    static final boolean DEBUG = AppFlags.debugMode;
    static final String TAG = LogHelper.tagFor(CollectionManager.class);

    /** Local broadcast sent when the current collection is closed. */
    public static final String ACTION_CLOSE_COLLECTION = AppEnvironment.intentAction("ACTION_CLOSE_COLLECTION");
    /** Local broadcast sent when a new collection is opened. */
    public static final String ACTION_COLLECTION_CREATED = AppEnvironment.intentAction("ACTION_COLLECTION_CREATED");
    public static final String ACTION_COLLECTION_UPDATE = ACTION_COLLECTION_CREATED;

    // a collection opened before this process started is resumed only within this clock drift
    private static final long MAX_RESUME_DRIFT_MS = 60 * 1000;
    // recycle age used when the app comes to the foreground
    private static final int FOREGROUND_MAX_AGE_MS = 60 * 1000;

    private static CollectionManager instance;

    private final CollectionHandler handler;

    // collection thread only, except currentCollection (see ensureCollection)
    volatile Collection currentCollection;
    ArrayList<LocationSample> locationSamples;
    ArrayList<StepData> hardwareSteps;
    ArrayList<StepData> filteredSteps;
    private ArrayList<Event> events;
    private ArrayList<TimeZoneEvent> timeZones;
    private MotionCollectionWriter motionWriter;
    private long firstEventMillis;
    private boolean openCollectionsChecked;

    public static synchronized CollectionManager getInstance() {
        if (instance == null) {
            instance = new CollectionManager();
        }
        return instance;
    }

    private CollectionManager() {
        HandlerThread thread = new HandlerThread("CollectionManager");
        thread.start();
        handler = new CollectionHandler(this, thread.getLooper());
    }

    // ---- public calls, any thread ----

    public void addEvents(Event... events) {
        handler.obtainMessage(10, events).sendToTarget();
    }

    public void logEvents(Event event) {
        addEvents(event);
    }

    public void submit(Event event) {
        addEvents(event);
    }

    public void reportEvents(Event[] events) {
        addEvents(events);
    }

    /**
     * The events are buffered at once and written by a flush at most delayMs later.
     */
    public EventBatch withEvents(Event... events) {
        return new EventBatch(events);
    }

    public void addLocation(LocationSample sample) {
        handler.obtainMessage(11, sample).sendToTarget();
    }

    public void addStepData(StepData data, boolean hardware) {
        handler.obtainMessage(hardware ? 12 : 14, data).sendToTarget();
    }

    public void addStepDataList(ArrayList<StepData> list) {
        handler.obtainMessage(14, list).sendToTarget();
    }

    public void addMotionCollection(MotionCollection data) {
        if (onCollectionThread()) {
            writeMotion(data);
        } else {
            handler.obtainMessage(13, data).sendToTarget();
        }
    }

    public void addTimeZoneEvent(TimeZoneEvent event) {
        if (onCollectionThread()) {
            if (timeZones == null) {
                timeZones = new ArrayList<>();
            }
            timeZones.add(event);
        } else {
            handler.obtainMessage(15, event).sendToTarget();
        }
    }

    /**
     * Closes the current collection and opens a new one when the current one is at least
     * maxAgeMs old (always when maxAgeMs is not positive). Buffered data goes to the old one.
     */
    public void recycleCollection(int maxAgeMs) {
        if (onCollectionThread()) {
            rotateCollection(maxAgeMs);
        } else {
            handler.obtainMessage(1, maxAgeMs, 0).sendToTarget();
        }
    }

    /**
     * Writes all buffered data to the current collection.
     */
    public CollectionManager flush() {
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
        return this;
    }

    public void flushEvents() {
        flush();
    }

    public void shutdown() {
        flush();
    }

    public void release() {
        flush();
    }

    /**
     * Closes the current collection; the next data opens a new one.
     */
    public void clear() {
        handler.sendEmptyMessage(3);
    }

    /**
     * Drops buffered data and deletes all stored content (sign-out).
     */
    public void reset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dropSamples();
            }
        });
        handler.sendEmptyMessage(5);
    }

    /**
     * On entering the foreground, a collection older than a minute is recycled, so the new
     * collection broadcast can start an upload of the closed one.
     */
    public void notifyForeground() {
        recycleCollection(FOREGROUND_MAX_AGE_MS);
    }

    /**
     * Never null: opens a collection when there is none.
     */
    public Collection getCurrentCollection() {
        return ensureCollection();
    }

    // ---- collection thread ----

    void logEvents(Event[] newEvents) {
        if (events == null) {
            events = new ArrayList<>();
        }
        for (Event event : newEvents) {
            events.add(event);
        }
    }

    /**
     * Writes the buffered samples, events and motion data to the current collection.
     */
    void clearSamples() {
        boolean hasMotion = motionWriter != null && !motionWriter.isBufferEmpty();
        if (isEmpty(locationSamples) && isEmpty(hardwareSteps) && isEmpty(filteredSteps)
                && isEmpty(events) && isEmpty(timeZones) && !hasMotion) {
            return;
        }
        final String cid = ensureCollection().id;
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        if (firstEventMillis == 0) {
            firstEventMillis = System.currentTimeMillis();
        }
        try {
            if (!isEmpty(locationSamples)) DataTable.insertLocations(db, cid, locationSamples);
            if (!isEmpty(hardwareSteps)) DataTable.insertHardwareSteps(db, cid, hardwareSteps);
            if (!isEmpty(filteredSteps)) DataTable.insertSteps(db, cid, filteredSteps);
            if (!isEmpty(events)) DataTable.insertEvents(db, cid, events);
            if (!isEmpty(timeZones)) DataTable.insertTimeZones(db, cid, timeZones);
        } catch (IOException e) {
            LogHelper.logError(TAG, "writing collection data failed", e);
        } finally {
            dropLists();
        }
        if (hasMotion) {
            motionWriter.flush();
        }
    }

    /**
     * Closes the current collection, if any, and broadcasts ACTION_CLOSE_COLLECTION.
     */
    synchronized void finishCollection() {
        final Collection collection = currentCollection;
        if (collection == null) {
            return;
        }
        if (motionWriter != null && !motionWriter.isBufferEmpty()) {
            motionWriter.flush();
        }
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        CollectionTable.updateFirstLastEvent(db, collection.id,
                firstEventMillis != 0 ? firstEventMillis : collection.startTime,
                System.currentTimeMillis());
        CollectionTable.closeOpenCollections(db);
        currentCollection = null;
        firstEventMillis = 0;
        if (DEBUG) LogHelper.logDebug(TAG, "closed collection: " + collection.id);
        MovesApplication.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_CLOSE_COLLECTION));
    }

    private void rotateCollection(int maxAgeMs) {
        final Collection collection = currentCollection;
        if (collection == null) {
            return;
        }
        final long age = System.currentTimeMillis() - collection.startTime;
        if (maxAgeMs > 0 && age < maxAgeMs) {
            if (DEBUG) LogHelper.logDebug(TAG, "collection age " + age + " below " + maxAgeMs + ", not recycled");
            return;
        }
        finishCollection();
        ensureCollection();
    }

    private void writeMotion(MotionCollection data) {
        // a sample without readings (no accelerometer) is not written
        if (data.hasNoEvents()) {
            LogHelper.logWarning(TAG, "empty motion collection, not written");
            return;
        }
        final Collection collection = ensureCollection();
        data.collectionId = collection.id;
        data.collectionStartTime = collection.startUptime;
        if (motionWriter == null) {
            motionWriter = new MotionCollectionWriter(DatabaseHelper.getInstance().getWritableDatabase());
        }
        if (firstEventMillis == 0) {
            firstEventMillis = System.currentTimeMillis();
        }
        try {
            motionWriter.write(data);
        } catch (IOException e) {
            LogHelper.logError(TAG, "writing motion data failed", e);
        }
    }

    private void dropSamples() {
        dropLists();
        if (motionWriter != null) {
            motionWriter.reset();
        }
        firstEventMillis = 0;
    }

    private void dropLists() {
        locationSamples = null;
        hardwareSteps = null;
        filteredSteps = null;
        events = null;
        timeZones = null;
    }

    // ---- any thread ----

    /**
     * Returns the current collection, opening one if there is none. The first time, a collection
     * left open by an earlier process is resumed when it was opened since the last boot; other
     * open collections are closed.
     */
    private synchronized Collection ensureCollection() {
        if (currentCollection != null) {
            return currentCollection;
        }
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final long now = System.currentTimeMillis();
        final long realtime = SystemClock.elapsedRealtime();
        if (!openCollectionsChecked) {
            openCollectionsChecked = true;
            Collection resumed = null;
            long resumedFirstEvent = 0;
            // Oldest first. Only the newest row can be resumed, and only if it was opened since
            // the last boot; the others get their closing time here.
            Cursor c = CollectionTable.queryOpened(db);
            try {
                while (c.moveToNext()) {
                    final String cid = c.getString(0);
                    final long openedAt = c.getLong(1);
                    final long openRealtime = c.getLong(3);
                    final long firstEvent = c.isNull(4) ? 0 : c.getLong(4);
                    final long drift = (now - openedAt) - (realtime - openRealtime);
                    if (c.isLast() && openRealtime <= realtime && Math.abs(drift) < MAX_RESUME_DRIFT_MS) {
                        resumed = new Collection(cid, openedAt, openRealtime);
                        resumedFirstEvent = firstEvent;
                    } else {
                        CollectionTable.updateFirstLastEvent(db, cid,
                                firstEvent != 0 ? firstEvent : openedAt, now);
                    }
                }
            } finally {
                DatabaseFiles.closeQuietly(c);
            }
            if (resumed != null) {
                // older open rows keep state 10 until this collection is closed with them
                if (DEBUG) LogHelper.logDebug(TAG, "resumed collection: " + resumed.id);
                currentCollection = resumed;
                firstEventMillis = resumedFirstEvent;
                return resumed;
            }
            CollectionTable.closeOpenCollections(db);
        }
        final Collection collection = new Collection(UUID.randomUUID().toString(), now, realtime);
        CollectionTable.insertCollection(db, collection.id, now, SystemClock.uptimeMillis(), realtime);
        currentCollection = collection;
        firstEventMillis = 0;
        if (DEBUG) LogHelper.logDebug(TAG, "opened collection: " + collection.id);
        MovesApplication.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_COLLECTION_CREATED));
        return collection;
    }

    private boolean onCollectionThread() {
        return Looper.myLooper() == handler.getLooper();
    }

    private static boolean isEmpty(ArrayList<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Events handed to withEvents, written once schedule is called.
     */
    public final class EventBatch {
        private final Event[] events;

        EventBatch(Event[] events) {
            this.events = events;
        }

        public void schedule(long delayMs) {
            handler.obtainMessage(10, events).sendToTarget();
            if (!handler.hasMessages(2)) {
                handler.sendEmptyMessageDelayed(2, delayMs);
            }
        }
    }

    /**
     * An open collection: id (the cid), startTime in wall-clock ms and startUptime in
     * SystemClock.elapsedRealtime ms (the clock of motion samples and activity results).
     */
    public static class Collection implements Parcelable {

        public static final Parcelable.Creator<Collection> CREATOR = new CollectionCreator();

        public final String id;
        public final long startTime;
        public final long startUptime;

        Collection(String id, long startTime, long startUptime) {
            this.id = id;
            this.startTime = startTime;
            this.startUptime = startUptime;
        }

        public Collection(Parcel in) {
            id = in.readString();
            startTime = in.readLong();
            startUptime = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeLong(startTime);
            out.writeLong(startUptime);
        }
    }
}
