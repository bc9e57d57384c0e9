/*
 * Exercises CollectionManager's collection lifecycle against the app's SQLite database. Data added
 * through the manager is buffered, and flush or recycleCollection closes the current collection on
 * the collection thread, so waitForCollectionThread must run before the tables are read. The first
 * test reads a closed collection back through CollectionTable and PayloadBuilder and then hands it
 * to PipelineSync. The second checks age-based recycling and reset.
 */
package com.allalix.moves.collector;

import static com.allalix.moves.TestApp.waitForCollectionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.collector.model.TimeZoneEvent;
import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.motion.SensorReading;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.log.Event;
import com.allalix.moves.upload.PayloadBuilder;
import com.allalix.trace.PipelineFacade;
import com.allalix.trace.PipelineSync;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private CollectionManager manager;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Both are taken after the rule has reset the singletons, so they belong to this test's
        // application.
        manager = CollectionManager.getInstance();
        db = DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Longitude is fixed at 24.94, so fixes differ only in time, latitude and accuracy.
     */
    private static Location fix(long time, double lat, float accuracy) {
        Location location = new Location("fused");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(24.94);
        location.setAccuracy(accuracy);
        return location;
    }

    /** cid -> {opened_at, closed_at} of the closed collections, as PipelineSync reads them */
    private long[] closedRow(String cid) {
        // Columns 0, 1 and 2 are the id and the open and close times; the method returns null when
        // the id is not among the closed rows, as after the pipeline has processed it, and the
        // finally block closes the cursor on both paths.
        Cursor c = CollectionTable.queryClosed(db);
        try {
            while (c.moveToNext()) {
                if (cid.equals(c.getString(0))) {
                    return new long[]{c.getLong(1), c.getLong(2)};
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    private JsonArray readBack(String cid, String type, String name) throws Exception {
        // A null payload means no rows of that type exist for the collection; otherwise the JSON
        // object holds the rows as an array under the given name.
        byte[] payload = PayloadBuilder.encodeCollection(db, cid, type, name);
        assertNotNull(type + " rows", payload);
        return JsonParser.parseString(new String(payload)).getAsJsonObject().getAsJsonArray(name);
    }

    @Test
    public void collectionIsStoredClosedAndReadBackByPipelineSyncAndPayloadBuilder() throws Exception {
        final CollectionManager.Collection collection = manager.getCurrentCollection();
        // Both location fixes use this time, the second one 2500 ms later.
        final long now = System.currentTimeMillis();

        manager.addLocation(new LocationSample(fix(now, 60.17, 12f), 10));
        manager.addLocation(new LocationSample(fix(now + 2500, 60.17, 12f), 10));
        manager.addStepData(new StepData("HW", now, now + 10000, 14, 14), true);
        // The last two StepData numbers come back in the payload: the HW entry is read back with
        // steps 14, and the ACC entry with filtered 11.
        manager.addStepDataList(new ArrayList<>(Arrays.asList(new StepData("ACC", now, now + 10000, 12, 11))));
        manager.addEvents(Event.categorizedEvent("activity", "still", "{}"));
        manager.addTimeZoneEvent(new TimeZoneEvent(now, TimeZone.getTimeZone("Europe/Helsinki")));
        MotionCollection motion = new MotionCollection();
        motion.sampleStartTime = SystemClock.elapsedRealtime();
        motion.deviation = 0.5;
        // Sensor timestamps are in nanoseconds, elapsed milliseconds times 1000000, with the
        // second reading 45 ms after the first.
        motion.events.add(new SensorReading(0f, 9.81f, 0f, motion.sampleStartTime * 1000000));
        motion.events.add(new SensorReading(1f, 9.81f, 0f, (motion.sampleStartTime + 45) * 1000000));
        manager.addMotionCollection(motion);
        // as CollectorService.stopCollector does
        manager.flush().clear();
        // The close runs on the collection thread, and idling its looper makes the closed row
        // visible to the queries below.
        waitForCollectionThread();

        long[] row = closedRow(collection.id);
        assertNotNull("collection closed", row);
        assertEquals(collection.startTime, row[0]);
        // The close time can equal the open time but not precede it.
        assertTrue(row[1] >= row[0]);

        JsonArray locations = readBack(collection.id, "LOC", "locations");
        assertEquals(2, locations.size());
        JsonObject first = locations.get(0).getAsJsonObject();
        assertEquals(now, first.get("time").getAsLong());
        assertEquals(60.17, first.get("lat").getAsDouble(), 0);
        assertEquals(10, first.get("rate").getAsInt());
        // the same place again is written as a time delta in tenths of a second
        assertEquals(-25, locations.get(1).getAsLong());

        assertEquals(14, readBack(collection.id, "HWS", "hwsteps").get(0).getAsJsonObject().get("steps").getAsInt());
        assertEquals(11, readBack(collection.id, "STP", "steps").get(0).getAsJsonObject().get("filtered").getAsInt());
        assertTrue(readBack(collection.id, "EVT", "events").toString().contains("still"));
        assertTrue(readBack(collection.id, "TZ", "tz").toString().contains("Europe/Helsinki"));
        // Motion readings are encoded apart from the typed rows, using both the collection id and
        // its start time.
        byte[] motionBlobs = PayloadBuilder.encodeMovesBlobs(db, collection.id, collection.startTime);
        assertNotNull(motionBlobs);

        // the next data opens a new collection
        assertNotEquals(collection.id, manager.getCurrentCollection().id);

        // the pipeline takes every closed collection and marks it processed
        PipelineFacade.initialize();
        // uploadPendingCollections is followed directly by the checks, with no wait on another
        // thread, so it has to finish its work within this call.
        PipelineFacade.getInstance().markBootstrapped();
        PipelineSync.uploadPendingCollections();
        assertNull(closedRow(collection.id));
        Cursor processed = CollectionTable.queryProcessed(db);
        boolean found = false;
        while (processed.moveToNext()) {
            // The |= keeps found true once any processed row matches, while the loop still walks
            // every row.
            found |= collection.id.equals(processed.getString(0));
        }
        processed.close();
        assertTrue("marked processed", found);
    }

    @Test
    public void recycleRotatesOnlyOldEnoughCollectionsAndResetDeletesAll() throws Exception {
        final CollectionManager.Collection collection = manager.getCurrentCollection();

        // younger than the age limit: kept (SummaryActivity's notifyForeground uses a minute)
        manager.addEvents(Event.categorizedEvent("activity", "onFoot", "{}"));
        // notifyForeground applies its own age limit, so this young collection stays current with
        // the same id.
        manager.notifyForeground();
        waitForCollectionThread();
        assertEquals(collection.id, manager.getCurrentCollection().id);

        // age 0 closes it with the buffered data and opens the next one
        manager.addEvents(Event.categorizedEvent("activity", "inVehicle", "{}"));
        // Age 0 makes any collection old enough, so it closes holding both buffered events, onFoot
        // and inVehicle.
        manager.recycleCollection(0);
        waitForCollectionThread();
        assertNotNull(closedRow(collection.id));
        String events = readBack(collection.id, "EVT", "events").toString();
        assertTrue(events.contains("onFoot") && events.contains("inVehicle"));
        final CollectionManager.Collection next = manager.getCurrentCollection();
        assertNotEquals(collection.id, next.id);

        // sign-out: buffered data is dropped and every collection deleted
        manager.addEvents(Event.categorizedEvent("activity", "dropped", "{}"));
        // The buffered "dropped" event leaves no row after reset and flush; the count of 0 covers
        // every collection.
        manager.reset();
        manager.flush();
        waitForCollectionThread();
        assertEquals(0, CollectionTable.countCollections(db));
        // After reset, a new collection with a new id is current.
        assertNotEquals(next.id, manager.getCurrentCollection().id);
    }
}
