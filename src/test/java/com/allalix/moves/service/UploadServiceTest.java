/*
 * Drives collection and pipeline-result uploads and queued network operations against a stub
 * server inside Robolectric. setUp registers a device, turns tracking on and marks the pipeline
 * bootstrapped. Collections are then built and closed through CollectionManager, and uploads start
 * when the scheduled alarm fires. UploadService and NetworkOperationsService run through
 * runStartedServices, while intents for any other service are collected in otherServices. Tests
 * switch the shadow connectivity off and on and swap in a local server that always answers 503, to
 * check what waits, what is kept and what is removed.
 */
package com.allalix.moves.service;

import static com.allalix.moves.TestApp.alarm;
import static com.allalix.moves.TestApp.waitForCollectionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.database.PresultsTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.operations.PlaceOperationBuilder;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.NetworkOperation;
import com.allalix.stubs.server.MovesServer;
import com.allalix.trace.PipelineFacade;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Closed collections and pipeline results reach the server; queued place edits follow the network. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = MovesApplication.getContext();
    private SQLiteDatabase db;
    private final ConnectivityManager connectivity = MovesApplication.getConnectivityManager();
    private final List<Intent> otherServices = new ArrayList<>();
    private MovesServer.User user;

    @Before
    public void setUp() throws Exception {
        db = DatabaseHelper.getInstance().getWritableDatabase();
        user = rule.register();
        // Tracking is switched on and committed before any collection is built.
        ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
        PipelineFacade.initialize();
        // The pipeline is initialized and marked bootstrapped before any collection reaches it.
        PipelineFacade.getInstance().markBootstrapped();
    }

    /** Hands each started intent to a new service instance, which stops once it is handled. */
    private void runStartedServices() {
        // Any other started intent, such as a day download, is only recorded.
        TestApp.runStartedServices(otherServices::add, UploadService.class, NetworkOperationsService.class);
    }

    /** A collection with a fix and an event, closed as the 45-minute recycle closes it. */
    private String closedCollection(String activity) {
        CollectionManager manager = CollectionManager.getInstance();
        // The id is taken before recycling so the closed collection can be found afterwards.
        String cid = manager.getCurrentCollection().id;
        Location fix = new Location("fused");
        fix.setTime(System.currentTimeMillis());
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        // One fix and one activity event give the collection data to upload.
        manager.addLocation(new LocationSample(fix, 10));
        // The activity name ends up in the uploaded events file, which is how the tests recognize
        // this collection on the server.
        manager.addEvents(Event.categorizedEvent("activity", activity, "{}"));
        manager.recycleCollection(0);
        // Closing finishes on the collection thread; waiting makes the table reflect it before the
        // test goes on.
        waitForCollectionThread();
        return cid;
    }

    private boolean stored(String cid) {
        // Scans every collection row and compares column 1 with the id.
        try (Cursor c = CollectionTable.queryAll(db)) {
            while (c.moveToNext()) {
                if (cid.equals(c.getString(1))) return true;
            }
            return false;
        }
    }

    private void fireUploadAlarm() {
        // Scheduling first makes sure the alarm exists; it is then looked up by the upload
        // intent's action and fired directly, without advancing time.
        UploadService.scheduleCollectionUploads();
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(alarm(UploadService.createUploadIntent(context).getAction()));
        runStartedServices();
    }

    @Test
    public void closedCollectionGoesThroughThePipelineToTheServerAndIsDeleted() throws Exception {
        String cid = closedCollection("onFoot");
        // A pipeline result left from an earlier run, which this upload is expected to send.
        PresultsTable.insert(db, "{\"segments\":[{\"type\":\"place\"}]}");

        fireUploadAlarm();

        assertEquals(1, user.collections.size());
        // The collection goes up as named files: its metadata names the collection id and its
        // deflated events hold the activity.
        assertTrue(user.collections.get(0).get("metadata.json").contains(cid));
        assertTrue(user.collections.get(0).get("coll-events-deflated.json").contains("onFoot"));
        // Once the server accepts the collection, the local copy is deleted.
        assertFalse(stored(cid));
        // the earlier pipeline result went up; this run's empty one was dropped without a call
        assertEquals(1, user.clientSegments.size());
        assertTrue(user.clientSegments.get(0).contains("place"));
        try (Cursor results = PresultsTable.queryAll(db)) {
            assertEquals(0, results.getCount());
        }
    }

    @Test
    public void uploadWaitsOfflineKeepsRowsOn5xxAndSignsOutOn401() throws Exception {
        String cid = closedCollection("inVehicle");
        // Saved so the network can be restored after the offline run.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // offline: nothing is sent, the rows wait
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fireUploadAlarm();
        assertTrue(stored(cid));
        assertEquals(0, user.collections.size());

        // the server fails: processed, kept for the next run
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A loopback server on a free port that answers every request with a 503 and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            MovesServerRule.pointApp("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            fireUploadAlarm();
        } finally {
            failing.stop(0);
            // Points the app back at the stub server even if the upload throws.
            MovesServerRule.pointApp(rule.get().baseUrl());
        }
        assertTrue(stored(cid));
        // The row counts as processed, yet it stays stored for the next run.
        assertEquals(1, CollectionTable.countProcessed(db));

        // the server no longer knows this device: signed out, nothing left to send
        rule.get().devices.clear();
        fireUploadAlarm();
        assertFalse(ProfileStore.getInstance().isRegistered());
        // Waits for the collection thread before checking the rows removed after sign-out.
        waitForCollectionThread();
        assertFalse(stored(cid));
        assertEquals(0, user.collections.size());
    }

    @Test
    public void placeEditQueuedOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The old place is unnamed and the new one is a user-named "Home" at the same coordinates,
        // so the edit is a rename.
        PlaceModel oldPlace = new PlaceModel(PlaceModel.NO_ID, "unknown", null, "", 60.17, 24.94, 0);
        PlaceModel newPlace = new PlaceModel(PlaceModel.NO_ID, "user", "Home", "", 60.17, 24.94, 0);
        // as PlaceEditingFragment names a place
        PlaceOperationBuilder operation = new PlaceOperationBuilder()
                .setSegment(new Date(System.currentTimeMillis() - 3600000L), new Date())
                .setPlace(newPlace).setDate("20240105").setOldPlace(oldPlace).update().create();
        // Queued directly in the operations table, where the network operation service picks it
        // up.
        OperationsTable.insert(db, operation.build().toContentValues());
        NetworkOperation.startService(context, null);
        runStartedServices();
        // While offline, the operation stays queued and nothing reaches the server.
        assertEquals(1, OperationsTable.count(db));
        assertTrue(user.places.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is what sets the queued operation going again once a network
        // is active.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices();

        assertEquals(0, OperationsTable.count(db));
        assertEquals(1, user.places.size());
        assertEquals("Home", user.places.values().iterator().next().get("name").getAsString());
        // the day of the edit is downloaded again
        assertNotNull(otherServices.stream().filter(i -> "20240105".equals(i.getStringExtra(DownloadService.dateExtra)))
                .findFirst().orElse(null));
    }
}
