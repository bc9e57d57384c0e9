/*
 * Exercises day downloads and account syncs against a stub Moves server, running every service the
 * app starts inside Robolectric. Each test seeds the stub's day or user data and starts a sync. It
 * then pumps started services through runStartedServices, which runs each DownloadService start
 * until it stops itself and records any other started intent for later asserts. Results are
 * checked in the app's SQLite tables, in the profile and attribute stores, and in the stub's user
 * record. Alarms the app schedules are fired by fireAlarm after the main looper is advanced to
 * their trigger time.
 */
package com.allalix.moves.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.ReportsTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.util.DateHelper;
import com.allalix.stubs.server.MovesServer;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** Day summaries come down through DownloadService; the account sync keeps profile, attributes and history. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Supplies the stub server: register() creates the account and device the app is signed in
     * with, and rule.get() reaches the server itself.
     */
    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = MovesApplication.getContext();
    private SQLiteDatabase db;
    /**
     * Intents for services other than DownloadService and AccountSyncService, in start order, so
     * tests can check what a sync asked for next.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * The current day in the summary table's date format, used both as the server's day and as the
     * key of the local rows.
     */
    private final String today = SummaryTable.formatDate(new Date());
    private MovesServer.User user;

    @Before
    public void setUp() throws Exception {
        db = DatabaseHelper.getInstance().getWritableDatabase();
        // Registering in setUp means every test starts signed in; clearing the server's devices
        // later is how the tests get a 401.
        user = rule.register();
    }

    /** the server's day: a walk of 4200 steps, a place and a move */
    private void serverDay(String day) {
        // Times are offsets from the day's start: the place runs from one hour (3600000 ms) to two
        // hours (7200000 ms) into the day.
        long start = SummaryTable.parseDate(day).getTime();
        String place = "{\"type\":\"place\",\"startTime\":\"" + DateHelper.formatIso(new Date(start + 3600000L))
                + "\",\"endTime\":\"" + DateHelper.formatIso(new Date(start + 7200000L))
                + "\",\"place\":{\"id\":1,\"type\":\"home\",\"location\":{\"lat\":60.17,\"lon\":24.94}},"
                + "\"location\":{\"lat\":60.17,\"lon\":24.94}}";
        // The walk's 4200 steps are the only step count on the server, so later asserts on 4200
        // show the data came from this day.
        rule.get().putDay(user, day, "{\"summary\":{\"date\":\"" + day + "\",\"steps\":4200,\"activities\":"
                + "[{\"activity\":\"wlk\",\"duration\":2700,\"distance\":3100,\"steps\":4200}]},\"segments\":[" + place + "]}");
    }

    /** Starts the service with the intent the app started and lets it run until it stops itself. */
    private void runDownload(Intent intent) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class, intent)
                .create().startCommand(0, 1);
        // At most 1000 rounds of 500 ms give 500 s of looper time; the seven backoff waits in the
        // failing-server test add up to 96 s, about 192 rounds.
        for (int i = 0; i < 1000 && !shadowOf(download.get()).isStoppedBySelf(); i++) {
            // the retries wait 1.5 s to 48 s on the service's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // A 5 ms real pause each round lets work on other threads move forward, since idling
            // the looper only runs main-thread tasks.
            LockSupport.parkNanos(5000000L);
        }
        // Fails the test instead of returning silently if the service never finishes; destroy then
        // runs the service's teardown.
        assertTrue("download service stopped itself", shadowOf(download.get()).isStoppedBySelf());
        download.destroy();
    }

    private void runStartedServices() {
        // AccountSyncService is passed in so it runs too; any DownloadService start it makes comes
        // back through this callback and is run in turn.
        TestApp.runStartedServices(intent -> {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                runDownload(intent);
            } else {
                otherServices.add(intent);
            }
        }, AccountSyncService.class);
    }

    private String[] summaryRow(String day) {
        try (Cursor row = SummaryTable.queryByDate(db, day)) {
            // Columns 1, 2 and 4 are read as the stored JSON, the etag and the last sync status,
            // as the asserts use them; null means there is no row for that day.
            return row.moveToFirst() ? new String[]{row.getString(1), row.getString(2), row.getString(4)} : null;
        }
    }

    private void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = TestApp.alarm(action);
        assertNotNull("no alarm " + action, alarm);
        // triggerAtTime is measured against elapsedRealtime, and an alarm that is already due
        // gives a zero wait instead of a negative Duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(alarm);
    }

    @Test
    public void daySummaryLandsInSummaryTableAndTheNextSyncSendsItsEtagAndGets304() throws Exception {
        serverDay(today);

        DownloadService.startSync(context, today);
        runStartedServices();

        String[] row = summaryRow(today);
        assertTrue(row[0], row[0].contains("\"steps\":4200"));
        assertNotNull("etag stored", row[1]);
        assertEquals("200", row[2]);
        try (Cursor segments = SegmentTable.queryBySdate(db, today)) {
            assertTrue(segments.moveToFirst());
            assertTrue(segments.getString(1).contains("home"));
        }
        // then the day's records are brought up to date, without notifications
        Intent records = otherServices.get(0);
        assertEquals(ActivityNotificationService.updateRecordsAction, records.getAction());
        assertEquals(today, records.getStringExtra(ActivityNotificationService.dateExtra));
        assertFalse(records.getBooleanExtra(ActivityNotificationService.notificationsExtra, true));

        // the stored copy is kept on 304 (a 200 would replace it) and the sync counts as done
        ContentValues marked = new ContentValues();
        // A value the server never sends, so the later assert can tell a kept copy from a replaced
        // one; status 0 means a later 200 shows the 304 was recorded as success.
        marked.put("data", "{\"activities\":[],\"steps\":7}");
        marked.put("last_sync_status", 0);
        SummaryTable.updateSummary(db, today, marked);
        DownloadService.startSync(context, today);
        runStartedServices();
        assertEquals("{\"activities\":[],\"steps\":7}", summaryRow(today)[0]);
        // The etag is left as it was after the 304.
        assertEquals(row[1], summaryRow(today)[1]);
        assertEquals("200", summaryRow(today)[2]);
    }

    @Test
    public void downloadRetriesOn5xxWithBackoffThenGivesUpAndSignsOutOn401() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port; every request is counted and gets a
        // 503 with no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            // The finally block points the app back at the stub server, so the rest of the test
            // reaches it even if the sync throws.
            MovesServerRule.pointApp("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            DownloadService.startSync(context, today);
            runStartedServices();
        } finally {
            failing.stop(0);
            MovesServerRule.pointApp(rule.get().baseUrl());
        }
        // after 1.5, 1.5, 3, 6, 12, 24 and 48 s; the next wait would pass a minute
        assertEquals(7, requests.get());
        // Server errors alone leave the device registered.
        assertTrue(ProfileStore.getInstance().isRegistered());

        // The day exists on the server, so the only thing that fails next is the unknown device
        // once devices is cleared.
        serverDay(today);
        rule.get().devices.clear();
        DownloadService.startSync(context, today);
        runStartedServices();
        assertFalse(ProfileStore.getInstance().isRegistered());
    }

    @Test
    public void historySyncReadsCredentialsAndProfileDownloadsMissingDaysThenStoresRecords() throws Exception {
        user.email = "walker@example.com";
        user.emailVerified = true;
        // The profile maps walking to steps, which getPrimaryActivityUnit reads back below and
        // which makes the walk's record a step count.
        user.profile = JsonParser.parseString("{\"preferences\":{\"summary\":{\"wlk\":\"steps\",\"run\":\"distance\","
                + "\"cyc\":\"distance\"},\"notifications\":{\"daily\":true,\"records\":true}}}").getAsJsonObject();
        serverDay(today);

        context.startService(AccountSyncService.historySyncIntent());
        runStartedServices();

        assertEquals("walker@example.com", ProfileStore.getInstance().getEmailAddress());
        assertEquals("steps", ProfileStore.getInstance().getPrimaryActivityUnit("wlk"));
        // the missing day was downloaded (all of them, serially) and another sync is due in 5 min
        assertTrue(summaryRow(today)[0].contains("4200"));
        // There is no records report after the first run; it appears only after the follow-up
        // sync.
        assertNull(ReportsTable.getReportData(db, "records"));

        // Fires the follow-up history sync that the first run scheduled.
        fireAlarm(AccountSyncService.actionSyncHistory);
        runStartedServices();
        RecordsModel records = RecordsModel.load(db);
        assertEquals(1, records.allTimeRecords.size());
        assertEquals(today, records.allTimeRecords.get(0).day);
        // The one all-time record is today's walk, with the server's 4200 steps.
        assertEquals(4200, records.allTimeRecords.get(0).value);
        assertTrue(otherServices.stream().anyMatch(i -> ActivityNotificationService.updateRecordsAction.equals(i.getAction())));
    }

    @Test
    public void dailySyncSendsChangedProfileAndAttributesButNotWhileOffline() throws Exception {
        // Both changes leave profile and attributes dirty, so the daily sync has something to
        // send.
        ProfileStore.getInstance().setBatterySavingEnabled(true);
        UserAttributes.getInstance().setBirthYear(1980);
        AccountSyncService.scheduleDailySync();
        ConnectivityManager connectivity = MovesApplication.getConnectivityManager();
        // Kept so the network can be restored after the offline step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // With no active network the app counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fireAlarm(AccountSyncService.actionSyncProfileAndAttributes);
        runStartedServices();
        // The offline run leaves the attributes dirty and the server still without them.
        assertTrue(UserAttributes.getInstance().isDirty());
        assertNull(user.attributes);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        fireAlarm(AccountSyncService.actionSyncProfileAndAttributes);
        runStartedServices();
        assertEquals(1980, user.attributes.get("birthYear").getAsInt());
        assertFalse(UserAttributes.getInstance().isDirty());
        // The enabled battery-saving setting reaches the server profile under tracker as 2.
        assertEquals(2, user.profile.getAsJsonObject("preferences").getAsJsonObject("tracker")
                .get("androidBatterySaving").getAsInt());
        assertFalse(ProfileStore.getInstance().isProfileDirty());
    }
}
