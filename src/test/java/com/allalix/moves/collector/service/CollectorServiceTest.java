/*
 * Robolectric tests that drive the collector service through tracking on, data collection,
 * tracking off and the ways paused tracking comes back on. setUp adds fake accelerometer and step
 * sensors, enables tracking in the profile store, builds one instance each of the accuracy and
 * collector services, and registers a local receiver that records the tracking-on, tracking-off
 * and step broadcasts. Started-service intents do not run by themselves: runStartedServices hands
 * them to those two instances, and tests call waitForCollectionThread before reading collections
 * from the database. Test data is fed as sensor events, pending-intent sends, system broadcasts
 * and fired alarms, and the main looper is idled or advanced so that queued work runs.
 */
package com.allalix.moves.collector.service;

import static com.allalix.moves.TestApp.alarm;
import static com.allalix.moves.TestApp.waitForCollectionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorActivationScheduler;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.steps.CollectionRecycler;
import com.allalix.moves.collector.steps.LocationUpdater;
import com.allalix.moves.collector.steps.MotionSamplingScheduler;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.receivers.TimeZoneChangedReceiver;
import com.allalix.moves.service.UploadService;
import com.allalix.moves.upload.PayloadBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Tracking on, collecting into a collection, off, and paused tracking coming back on. */
@RunWith(RobolectricTestRunner.class)
public class CollectorServiceTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = MovesApplication.getContext();
    /**
     * The shadow of the app's sensor manager lets the test add sensors, inspect registered
     * listeners and push events to them.
     */
    private final ShadowSensorManager sensors = shadowOf(MovesApplication.getSensorManager());
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    /**
     * Every intent the local receiver gets, in arrival order; the third test clears it between
     * phases so that an earlier broadcast cannot satisfy a later check.
     */
    private final List<Intent> localBroadcasts = new ArrayList<>();
    /**
     * Receives only the actions named in the filter built in setUp.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            localBroadcasts.add(intent);
        }
    };
    /**
     * Both services are built once per test in setUp, and the intents each test starts are
     * delivered to these same instances.
     */
    private CollectorAccuracyService accuracyService;
    private CollectorService collectorService;

    @Before
    public void setUp() {
        sensors.addSensor(accelerometer);
        sensors.addSensor(stepCounter);
        sensors.addSensor(stepDetector);
        // Tracking is enabled and committed before the services are created.
        ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
        accuracyService = Robolectric.buildService(CollectorAccuracyService.class).create().get();
        collectorService = Robolectric.buildService(CollectorService.class).create().get();
        // Only tracking on, tracking off and recognized-step broadcasts reach localBroadcasts, so
        // the step count asserted in the first test counts nothing else.
        IntentFilter filter = new IntentFilter(CollectorService.trackingOnAction);
        filter.addAction(CollectorService.trackingOffAction);
        filter.addAction(StepDetectorManager.ACTION_STEP_RECOGNIZED);
        MovesApplication.getLocalBroadcastManager().registerReceiver(localReceiver, filter);
    }

    private void runStartedServices() {
        // The null first argument is passed through to TestApp unchanged; the two instances
        // receive whatever intents have been started.
        TestApp.runStartedServices(null, accuracyService, collectorService);
    }

    private boolean receiverEnabled(Class<?> receiver) {
        // Only an explicit ENABLED state counts; a receiver still in the default state reads as
        // not enabled, so this is true only after the app has switched the receiver on.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, receiver))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private boolean trackingBroadcast(String action) {
        // True if any broadcast with this action arrived since the list was last cleared.
        for (Intent intent : localBroadcasts) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Matches on the listener's simple class name, because the listener instances belong to the
     * service and the test has no reference to them.
     */
    private boolean listening(String listenerClass) {
        try {
            // The listener list is copied before iterating, but the copy itself can throw while
            // the service thread is still registering; that case reports false, and callers that
            // poll simply try again.
            for (Object listener : new ArrayList<>(sensors.getListeners())) {
                if (listener.getClass().getSimpleName().equals(listenerClass)) return true;
            }
        } catch (ConcurrentModificationException registering) {
            // the service thread is registering just now
        }
        return false;
    }

    /**
     * The event is delivered only to listeners registered for the given sensor, carrying the given
     * values and timestamp in nanoseconds.
     */
    private void sensorEvent(Sensor sensor, long timestampNs, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampNs).build(), sensor);
    }

    /** The motion sample alarm fires; the test feeds 3.2 s of accelerometer readings meanwhile. */
    private void takeMotionSample() throws Exception {
        // The sampling alarm must already have been scheduled by tracking being on; it is looked
        // up by its action.
        ShadowAlarmManager.ScheduledAlarm sampling = alarm(MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE);
        assertNotNull("motion sampling scheduled", sampling);
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(sampling);
        // Firing the alarm queues its broadcast on the main looper; idling runs it, and that
        // starts the service with the take-sample intent.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent sample = shadowOf(MovesApplication.getInstance()).getNextStartedService();
        assertEquals(MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE, sample.getAction());
        // onHandleIntent runs on a worker thread because it waits for accelerometer readings that
        // only this thread can send.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<?> done = worker.submit(() -> collectorService.onHandleIntent(sample));
        // Polls for up to about 2 s (200 times 10 ms) for the sample listener to register; events
        // sent before it registers would reach no listener.
        for (int i = 0; i < 200 && !listening("MotionSampleListener"); i++) {
            Thread.sleep(10);
        }
        assertTrue("accelerometer sampled", listening("MotionSampleListener"));
        long start = SystemClock.elapsedRealtimeNanos();
        // Sends 73 readings (i from 0 to 72) spaced 45 ms apart, spanning 72 × 45 ms = 3.24 s; y
        // alternates between 7 and 13, so the magnitude swings between about 7.0 and 13.0 and the
        // sample shows movement.
        for (int i = 0; i <= 72; i++) {
            sensorEvent(accelerometer, start + i * 45000000L, 0.5f, i % 2 == 0 ? 7f : 13f, 0.2f);
        }
        // Waits up to 10 s for the sampling call to return; a timeout or an exception thrown
        // inside it fails the test.
        done.get(10, TimeUnit.SECONDS);
        worker.shutdown();
    }

    @Test
    public void trackingOnCollectsFixesMotionStepsAndEventsIntoOneCollectionThatIsRecycled() throws Exception {
        // The start is only queued here; runStartedServices runs it, after which the on broadcast,
        // the recycle and upload alarms and the enabled time zone receiver are all expected.
        CollectorService.startCollectorIfNotRunning(true);
        runStartedServices();

        assertTrue(trackingBroadcast(CollectorService.trackingOnAction));
        assertNotNull(alarm(CollectionRecycler.ACTION_RECYCLE_COLLECTION));
        assertNotNull(alarm(UploadService.createUploadIntent(context).getAction()));
        assertTrue(receiverEnabled(TimeZoneChangedReceiver.class));
        // The collection is captured now so that, after the recycle, its id can be used to read
        // back everything collected into it.
        CollectionManager.Collection collection = CollectionManager.getInstance().getCurrentCollection();

        // a fused-location fix through the app's pending intent
        Location fix = new Location("fused");
        fix.setTime(System.currentTimeMillis() + 1000);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(8f);
        // The location travels as the KEY_LOCATION_CHANGED extra through the pending intent the
        // app uses for location updates; sending it starts the service, so the started intent
        // still has to be run.
        LocationUpdater.createLocationPendingIntent(context).send(context, 0,
                new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        runStartedServices();

        // hardware step counter: an earlier sample left it at 1200, now it says 1250; a single zero
        // reading is a glitch, also after an earlier one
        CollectorState.getInstance().setLastHardwareStepCount(1200, System.currentTimeMillis() - 30000);
        for (float count : new float[] {1240f, 0f, 1250f, 0f}) {
            sensorEvent(stepCounter, SystemClock.elapsedRealtimeNanos(), count);
        }
        takeMotionSample();
        assertTrue("movement seen", CollectorState.getInstance().hasRecentMovement());

        // live steps: each is broadcast; after 10 s the window goes to the collection
        for (int i = 0; i < 12; i++) {
            sensorEvent(stepDetector, SystemClock.elapsedRealtimeNanos(), 1f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        sensorEvent(stepDetector, SystemClock.elapsedRealtimeNanos(), 1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, localBroadcasts.stream()
                .filter(i -> StepDetectorManager.ACTION_STEP_RECOGNIZED.equals(i.getAction())).count());

        // events: network, battery, doze and time zone
        ConnectivityManager connectivity = MovesApplication.getConnectivityManager();
        // Network goes from none to connected Wi-Fi in two connectivity broadcasts; the events
        // payload is then expected to hold a "wifi" event.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Battery at 45 of 100 and discharging; the payload is expected to mention battery and
        // discharging.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The shadow power manager has to report idle mode before the broadcast, since the event
        // payload is expected to contain "doze".
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        // The broadcasts above are queued on the main looper; idling delivers them before the
        // collection is closed.
        shadowOf(Looper.getMainLooper()).idle();

        // on demand (developer close, foreground): the collection is closed with all of it
        CollectorService.recycleCollection(context, 0);
        runStartedServices();
        waitForCollectionThread();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // encodeCollection returns the encoded bytes of one data type for the given collection id;
        // each payload is read as a string and searched for the values fed in above.
        String locations = new String(PayloadBuilder.encodeCollection(db, collection.id, "LOC", "locations"));
        assertTrue(locations, locations.contains("60.17"));
        String hwSteps = new String(PayloadBuilder.encodeCollection(db, collection.id, "HWS", "hwsteps"));
        assertTrue(hwSteps, hwSteps.contains("\"steps\":50"));
        String steps = new String(PayloadBuilder.encodeCollection(db, collection.id, "STP", "steps"));
        assertTrue(steps, steps.contains("\"steps\":12"));
        assertNotNull(PayloadBuilder.encodeMovesBlobs(db, collection.id, collection.startTime));
        String events = new String(PayloadBuilder.encodeCollection(db, collection.id, "EVT", "events"));
        assertTrue(events, events.contains("\"event\":\"wifi\""));
        assertTrue(events, events.contains("battery") && events.contains("discharging"));
        assertTrue(events, events.contains("doze"));
        String zones = new String(PayloadBuilder.encodeCollection(db, collection.id, "TZ", "tz"));
        assertTrue(zones, zones.contains("Asia/Tokyo"));
        // Closing a collection opens a new one with a different id.
        CollectionManager.Collection next = CollectionManager.getInstance().getCurrentCollection();
        assertNotEquals(collection.id, next.id);

        // every 45 minutes the alarm recycles the current one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(alarm(CollectionRecycler.ACTION_RECYCLE_COLLECTION));
        runStartedServices();
        waitForCollectionThread();
        assertNotEquals(next.id, CollectionManager.getInstance().getCurrentCollection().id);
        String status = new String(PayloadBuilder.encodeCollection(db, next.id, "EVT", "events"));
        // The collection closed by the alarm is expected to hold an event that mentions gps.
        assertTrue(status, status.contains("gps"));
    }

    @Test
    public void trackingOffStopsSensorsAlarmsAndReceiversAndDropsLateIntents() throws Exception {
        CollectorService.startCollectorIfNotRunning(true);
        runStartedServices();
        // The hardware step listener is registered while tracking runs, so its absence after
        // stopping shows that stopping unregistered it.
        assertTrue(listening("HardwareStepSource"));
        CollectionManager.Collection collection = CollectionManager.getInstance().getCurrentCollection();

        // Stopping is processed like starting: the queued intent runs and the collection thread
        // finishes before anything is checked.
        CollectorService.stopCollector();
        runStartedServices();
        waitForCollectionThread();

        // Stopping turns tracking off in the profile, broadcasts it, removes both step listeners,
        // cancels the recycle, sampling and upload alarms, leaves the time zone receiver not
        // enabled and closes the collection.
        assertFalse(ProfileStore.getInstance().isTrackingEnabled());
        assertTrue(trackingBroadcast(CollectorService.trackingOffAction));
        assertFalse(listening("HardwareStepSource"));
        assertFalse(listening("StepCounterListener"));
        assertNull(alarm(CollectionRecycler.ACTION_RECYCLE_COLLECTION));
        assertNull(alarm(MotionSamplingScheduler.ACTION_TAKE_MOTION_SAMPLE));
        assertNull(alarm(UploadService.createUploadIntent(context).getAction()));
        assertFalse(receiverEnabled(TimeZoneChangedReceiver.class));
        assertNotEquals(collection.id, CollectionManager.getInstance().getCurrentCollection().id);

        // a fix that arrives after the stop is dropped
        CollectionManager.Collection current = CollectionManager.getInstance().getCurrentCollection();
        Location fix = new Location("fused");
        fix.setTime(System.currentTimeMillis() + 1000);
        fix.setLatitude(61.5);
        // The location intent is handed straight to onHandleIntent, as a late delivery from the
        // location service would be.
        collectorService.onHandleIntent(LocationUpdater.createLocationIntent(context)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        // Closed directly through the manager, because the stopped service has no recycle to run;
        // a null payload then means no locations were stored for it.
        CollectionManager.getInstance().recycleCollection(0);
        waitForCollectionThread();
        assertNull(PayloadBuilder.encodeCollection(DatabaseHelper.getInstance().getReadableDatabase(),
                current.id, "LOC", "locations"));
    }

    @Test
    public void pausedTrackingComesBackAfterTheHourOnBootOnChargingAndAfterAnUpgrade() throws Exception {
        // "off for an hour" (TrackingOffClickListener item 1): the alarm turns it back on
        CollectorActivationScheduler.schedule(3600000L);
        CollectorService.stopCollector();
        ShadowAlarmManager.ScheduledAlarm back = alarm(CollectorActivationScheduler.DelayedTrackingReceiver.ACTION_NAME);
        // The trigger time is on the elapsed-realtime clock, and the test clock has not advanced
        // since scheduling, so it is exactly now plus 3,600,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 3600000L, back.triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // After an hour the alarm fires; idling delivers it, which turns tracking on, broadcasts
        // it and clears the scheduled flag.
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileStore.getInstance().isTrackingEnabled());
        assertTrue(trackingBroadcast(CollectorService.trackingOnAction));
        assertFalse(CollectorState.getInstance().isTrackingScheduled());

        // "off for 3 hours", then the phone restarts (alarms are gone): boot arms it again
        CollectorActivationScheduler.schedule(3 * 3600000L);
        CollectorService.stopCollector();
        // Cancelling the armed alarm stands in for a restart wiping all alarms; the boot broadcast
        // must then arm it again while tracking stays off.
        MovesApplication.getAlarmManager().cancel(alarm(CollectorActivationScheduler.DelayedTrackingReceiver.ACTION_NAME).operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProfileStore.getInstance().isTrackingEnabled());
        back = alarm(CollectorActivationScheduler.DelayedTrackingReceiver.ACTION_NAME);
        // The re-armed trigger must lie at least 3 × 3,600,000 − 60,000 = 10,740,000 ms after now,
        // i.e. about three hours away, allowing a minute of slack.
        assertTrue(back.triggerAtTime > SystemClock.elapsedRealtime() + 3 * 3600000L - 60000);
        // Clearing the list means the on broadcast checked below can only come from this alarm and
        // not from the first phase.
        localBroadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileStore.getInstance().isTrackingEnabled());
        assertTrue(trackingBroadcast(CollectorService.trackingOnAction));

        // "off until charging": power connected turns it back on
        CollectorActivationScheduler.cancel();
        CollectorService.stopCollector();
        localBroadcasts.clear();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileStore.getInstance().isTrackingEnabled());
        assertTrue(trackingBroadcast(CollectorService.trackingOnAction));

        // after an upgrade tracking that is on starts again (the new process has not run yet)
        CollectorState.getInstance().clearCollectorRun();
        localBroadcasts.clear();
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trackingBroadcast(CollectorService.trackingOnAction));
    }
}
