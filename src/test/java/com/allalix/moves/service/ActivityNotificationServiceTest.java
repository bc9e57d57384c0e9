/*
 * Robolectric tests for the daily summary, all-time record, new-user reminder and location upsell
 * notifications. setUp enables tracking and stores a server-style profile: first use four days
 * ago, daily and record notifications on, metric units, walking summarized in steps and running
 * and cycling in distance. Tests store days through the summary processor, fire an alarm, run the
 * started intent with new service instances, and read posted notifications by id from the shadow
 * notification manager. The daily summary uses id 1, the reminder id 2 and each record 100 plus
 * the absolute hash code of its activity code; the upsell also shows on id 1.
 */
package com.allalix.moves.service;

import static com.allalix.moves.TestApp.alarm;
import static com.allalix.moves.TestApp.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.util.DateHelper;
import com.allalix.trace.PipelineFacade;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

/** Daily summary, records, NUX reminder and location upsell notifications. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationServiceTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = MovesApplication.getContext();
    private SQLiteDatabase db;
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        db = DatabaseHelper.getInstance().getWritableDatabase();
        ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
        PipelineFacade.initialize();
        // as AccountSyncService stores the server profile: units, notifications on, first use 4 days ago
        ProfileStore.getInstance().setProfile(new JSONObject("{\"firstDate\":\""
                + DateHelper.formatIso(new Date(System.currentTimeMillis() - 4 * DAY)) + "\",\"preferences\":{"
                + "\"summary\":{\"wlk\":\"steps\",\"run\":\"distance\",\"cyc\":\"distance\"},"
                + "\"notifications\":{\"daily\":true,\"records\":true},\"units\":{\"metric\":true}}}")).commitChanges();
    }

    /** a day as the download stores it: steps walked, metres run and cycled (if any), and the segments */
    private void storeDay(int daysAgo, long steps, double run, double cycle, String segments) throws Exception {
        // The date key is formatted from now minus daysAgo whole days.
        String day = SummaryTable.formatDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        // Walking distance is derived as steps × 0.7 m (5,200 steps give 3640.0); running and
        // cycling entries are added only when above 0, so such a day lacks those activities
        // entirely, and every day also has a 20 km trp entry.
        SummaryProcessor.processSummaryJson(db, day, "{\"summary\":{\"date\":\"" + day + "\",\"activities\":["
                + "{\"activity\":\"wlk\",\"duration\":3000,\"distance\":" + steps * 0.7 + ",\"steps\":" + steps + "},"
                + (run > 0 ? "{\"activity\":\"run\",\"duration\":1200,\"distance\":" + run + "}," : "")
                + (cycle > 0 ? "{\"activity\":\"cyc\",\"duration\":2400,\"distance\":" + cycle + "}," : "")
                + "{\"activity\":\"trp\",\"duration\":1800,\"distance\":20000}]},\"segments\":" + segments + "}", "\"e\"");
    }

    /** Fires the alarm and hands the started intent to a new service instance, as the system does. */
    private void fire(String action) {
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(alarm(action));
        runStartedServices(null, ActivityNotificationService.class, LocationServiceUpsellService.class);
    }

    /**
     * Returns null when nothing was posted with that id, which the null checks rely on.
     */
    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /**
     * Formats a notification as title, colon, text; a missing extra prints as null.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void dailyNotificationShowsYesterdaysTotalsAndItsNewRecordsOncePerDay() throws Exception {
        // Each day raises every total: yesterday has 5,200 steps, 3,100 m run and 12,000 m cycled,
        // shown as 3.1 km and 12.0 km, so all three activities get a new all-time record.
        storeDay(4, 2500, 1500, 4000, "[]");
        storeDay(3, 3000, 0, 0, "[]");
        storeDay(2, 2800, 2000, 6000, "[]");
        storeDay(1, 5200, 3100, 12000, "[]");
        // With 0, the daily alarm is armed so that fire can find it.
        ActivityNotificationService.scheduleDailyNotification(0);

        fire(ActivityNotificationService.notifyDailyAction);

        assertEquals("Yesterday's activity: Walking 5,200 steps, running 3.1 km, cycling 12.0 km", text(posted(1)));
        // yesterday beat every day before it: one all-time record each, stored as notified
        String walkRecord = text(posted(100 + Math.abs("wlk".hashCode())));
        assertTrue(walkRecord, walkRecord.startsWith("New all-time record: Walking: 5,200 steps"));
        assertTrue(walkRecord, walkRecord.endsWith("(Yesterday)"));
        assertNotNull(posted(100 + Math.abs("cyc".hashCode())));
        RecordsModel records = RecordsModel.load(db);
        // One record each for walking, running and cycling, and the first is already flagged as
        // notified.
        assertEquals(3, records.allTimeRecords.size());
        assertTrue(records.allTimeRecords.get(0).notified);

        // the next alarm on the same day posts nothing again
        notifications.cancelAll();
        fire(ActivityNotificationService.notifyDailyAction);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newRecordShowsWhenYesterdayLacksTheActivityOfAnEarlierRecord() throws Exception {
        // Walking peaks at 3,000 steps four days ago, running at 2,000 m and cycling at 6,000 m
        // three days ago; those records are calculated and stored before yesterday exists.
        storeDay(4, 3000, 1500, 4000, "[]");
        storeDay(3, 2800, 2000, 6000, "[]");
        storeDay(2, 2500, 0, 0, "[]");
        // records held from two days: walking from the first, running and cycling from the second
        RecordsModel held = new RecordsModel();
        RecordsModel.calculateAllTime(db, held);
        RecordsModel.store(db, held, true);
        // yesterday: no cycling, the longest run
        storeDay(1, 2600, 3100, 0, "[]");
        ActivityNotificationService.scheduleDailyNotification(0);

        fire(ActivityNotificationService.notifyDailyAction);

        String runRecord = text(posted(100 + Math.abs("run".hashCode())));
        assertTrue(runRecord, runRecord.startsWith("New all-time record: Running: 3.1 km"));
    }

    @Test
    public void nuxReminderShowsTheDaySoFarAndHoldsBackTheDailyOneUntilShown() throws Exception {
        // a new user (AccountManager.activateAccount) who started an hour ago
        NuxManager.getInstance().setNuxAvailable(true);
        // NuxManager keeps its preferences in a private field, read by reflection to backdate the
        // start time one hour.
        Field prefs = NuxManager.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(NuxManager.getInstance())).edit()
                .putLong("nux_start_time_ms", System.currentTimeMillis() - 3600000L).commit();
        storeDay(1, 2500, 0, 0, "[]");
        long dayStart = DateHelper.startOfDay(System.currentTimeMillis());
        // Today is built as a place from midnight to 1 h, a 30-minute walk of 1,800 steps from 1 h
        // to 1.5 h (3,600,000 to 5,400,000 ms), and another place up to 2 h.
        String place = "{\"type\":\"place\",\"startTime\":\"%s\",\"endTime\":\"%s\",\"location\":{\"lat\":60.17,\"lon\":24.94}}";
        storeDay(0, 1800, 0, 0, "[" + String.format(place, DateHelper.formatIso(new Date(dayStart)),
                DateHelper.formatIso(new Date(dayStart + 3600000L))) + ",{\"type\":\"move\",\"startTime\":\""
                + DateHelper.formatIso(new Date(dayStart + 3600000L)) + "\",\"endTime\":\""
                + DateHelper.formatIso(new Date(dayStart + 5400000L)) + "\",\"activities\":[{\"activity\":\"wlk\","
                + "\"startTime\":\"" + DateHelper.formatIso(new Date(dayStart + 3600000L)) + "\",\"totalTime\":1800,"
                + "\"steps\":1800,\"trackPoints\":[]}]}," + String.format(place,
                DateHelper.formatIso(new Date(dayStart + 5400000L)), DateHelper.formatIso(new Date(dayStart + 7200000L))) + "]");
        ActivityNotificationService.scheduleDailyNotification(0);
        ActivityNotificationService.scheduleReminder();

        // While the reminder is still pending, the daily alarm posts nothing on id 1.
        fire(ActivityNotificationService.notifyDailyAction);
        assertNull(posted(1));

        ShadowAlarmManager.ScheduledAlarm reminder = alarm(ActivityNotificationService.reminderNotifyAction);
        // The reminder is due four hours after it was scheduled, 14,400,000 ms on the elapsed
        // clock, which has not moved since.
        assertEquals(SystemClock.elapsedRealtime() + 4 * 3600000L, reminder.triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        // The reminder shows today's steps so far and can then not be shown again, after which the
        // daily alarm posts yesterday's 2,500 steps.
        fire(ActivityNotificationService.reminderNotifyAction);
        assertEquals("Your day so far: Walking 1,800 steps", text(posted(2)));
        assertFalse(NuxManager.getInstance().canShowReminderNotification());

        fire(ActivityNotificationService.notifyDailyAction);
        assertEquals("Yesterday's activity: Walking 2,500 steps", text(posted(1)));
    }

    @Test
    public void locationUpsellStartsWithTrackingWhileLocationIsOffAndBacksOff() throws Exception {
        LocationManager location = MovesApplication.getLocationManager();
        // Both location providers are off, so starting tracking should lead to the upsell.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        CollectorService.startCollectorIfNotRunning(true);
        // Fires the upsell alarm that starting the collector is expected to have armed.
        fire(LocationServiceUpsellService.ACTION_UPSELL);

        assertEquals("Turn on location: Location is off, so your day cannot be recorded. Tap to turn it on.",
                text(posted(1)));
        // the next one a day later
        long next = alarm(LocationServiceUpsellService.ACTION_UPSELL).triggerAtTime;
        // The next upsell is compared with the wall clock, not elapsed time, and must be within a
        // minute of one day later.
        assertTrue(Math.abs(System.currentTimeMillis() + DAY - next) < 60000);
        assertEquals(1, NuxManager.getInstance().getLsUpsellNotificationCount());

        // location turned on meanwhile: nothing is shown and the count starts over
        notifications.cancelAll();
        // With GPS back on, the next upsell posts nothing and the shown count drops back to 0.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fire(LocationServiceUpsellService.ACTION_UPSELL);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, NuxManager.getInstance().getLsUpsellNotificationCount());
    }
}
