/*
 * Drives CollectorAccuracyService's accuracy state machine with simulated time. Each test creates
 * the accuracy service and CollectorService once, and runStartedServices hands every started
 * service intent to those two instances. Timeouts are alarms on the app's alarm manager:
 * fireTimeoutIn checks the due time, advances the main looper clock and fires the alarm, whose
 * intent then reaches the service. Each state is checked both by the name CollectorState stores
 * and by the priority of the location request LocationUpdater holds.
 */
package com.allalix.moves.collector.service;

import static com.allalix.moves.TestApp.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.steps.ActivityRecognitionHandler;
import com.allalix.moves.collector.steps.LocationUpdater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CollectorAccuracyServiceTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private CollectorState state;
    private CollectorAccuracyService accuracyService;
    private CollectorService collectorService;

    @Before
    public void setUp() {
        state = CollectorState.getInstance();
        // Tracking is on for both tests; the first test turns it off before stopping the machine.
        ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
        accuracyService = Robolectric.buildService(CollectorAccuracyService.class).create().get();
        collectorService = Robolectric.buildService(CollectorService.class).create().get();
    }

    private void runStartedServices() {
        // others is null, so intents for any other service are discarded.
        TestApp.runStartedServices(null, accuracyService, collectorService);
    }

    private ShadowAlarmManager.ScheduledAlarm timeoutAlarm() {
        // The alarm is found by the action of the timeout intent, so this returns null once the
        // timeout is cancelled or not set.
        return alarm(CollectorAccuracyService.timeoutIntent().getAction());
    }

    /** Asserts the timeout is due delayMs from now, lets that time pass and fires it. */
    private void fireTimeoutIn(long delayMs) {
        ShadowAlarmManager.ScheduledAlarm alarm = timeoutAlarm();
        // The check is exact, due time equals elapsedRealtime plus the delay, so time must not
        // advance between scheduling the timeout and calling this.
        assertEquals(SystemClock.elapsedRealtime() + delayMs, alarm.triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
        // Firing sends the alarm's pending intent, and runStartedServices then delivers the
        // resulting service start to the accuracy service.
        shadowOf(MovesApplication.getAlarmManager()).fireAlarm(alarm);
        runStartedServices();
    }

    private static int locationPriority() throws Exception {
        // Reads LocationUpdater's static scheduler and that object's request field by reflection;
        // the request's priority shows which mode the updater was asked for.
        Field scheduler = LocationUpdater.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        Object client = scheduler.get(null);
        Field request = client.getClass().getDeclaredField("request");
        request.setAccessible(true);
        return ((LocationRequest) request.get(client)).getPriority();
    }

    private void assertState(String expected, int priority) throws Exception {
        assertEquals(expected, state.getAccuracyState());
        assertEquals(priority, locationPriority());
    }

    private void activityResult(int type, int confidence) {
        // An explicit intent to CollectorService with the recognition action, carrying a single
        // detected activity and its confidence under the extra name the result is read from.
        Intent intent = new Intent(ActivityRecognitionHandler.ACTION_ACTIVITY_RECOGNITION, null,
                MovesApplication.getContext(), CollectorService.class);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // Handled directly on the test thread, then started services are run so that anything the
        // handler started reaches the accuracy service.
        collectorService.onHandleIntent(intent);
        runStartedServices();
    }

    private void locationFix(float accuracy) {
        Location location = new Location("fused");
        // All fixes share the position 60.17, 24.94, and only the accuracy in meters varies: 65
        // leads to lowAccuracy here, while 8 and 10 are the accurate fixes.
        location.setTime(System.currentTimeMillis() + 1000);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setAccuracy(accuracy);
        // Delivered straight to collectorService without running started services; its effect
        // shows at the next timeout.
        collectorService.onHandleIntent(LocationUpdater.createLocationIntent(MovesApplication.getContext())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
    }

    @Test
    public void movingDeviceGoesFromHighToLowAccuracyAndBackOnActivityResults() throws Exception {
        // Restarting begins in highAccuracy with a 30000 ms burst timeout, which fireTimeoutIn
        // checks below.
        CollectorAccuracyService.restartStateMachine();
        runStartedServices();
        assertState("highAccuracy", LocationRequest.PRIORITY_HIGH_ACCURACY);

        // no accurate fix in the 30 s burst: keep following with balanced updates
        locationFix(65f);
        fireTimeoutIn(30000);
        assertState("lowAccuracy", LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // lowAccuracy schedules its next timeout 180000 ms (3 minutes) ahead.
        assertEquals(SystemClock.elapsedRealtime() + 180000, timeoutAlarm().triggerAtTime);

        // within 3 min a result changes nothing; after it the handler asks for the timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // 120 s after entering lowAccuracy, still inside the 180 s window.
        activityResult(DetectedActivity.ON_FOOT, 80);
        assertEquals("lowAccuracy", state.getAccuracyState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 120 + 61 = 181 s, past the 3 minute mark, so this result leads back to highAccuracy.
        activityResult(DetectedActivity.ON_FOOT, 80);
        assertState("highAccuracy", LocationRequest.PRIORITY_HIGH_ACCURACY);

        // high accuracy with movement goes back to low accuracy even after an accurate fix
        locationFix(8f);
        // Even with an 8 m fix, the movement seen earlier makes the end of the burst go to
        // lowAccuracy.
        fireTimeoutIn(30000);
        assertEquals("lowAccuracy", state.getAccuracyState());

        // stopping the collector stops the machine; a late timeout is dropped
        ProfileStore.getInstance().setTrackingEnabled(false).commitChanges();
        CollectorAccuracyService.stopStateMachine();
        // Stopping clears the state and cancelling removes the pending alarm, as the next two
        // asserts check.
        CollectorAccuracyService.cancelStateMachineTimeouts();
        assertNull(state.getAccuracyState());
        assertNull(timeoutAlarm());
        // A timeout intent sent by hand after stopping still leaves the state null.
        CollectorAccuracyService.startWithIntent(MovesApplication.getContext(), CollectorAccuracyService.timeoutIntent());
        runStartedServices();
        assertNull(state.getAccuracyState());
    }

    @Test
    public void stillDeviceSettlesToStationaryThenBatterySavingUntilMotion() throws Exception {
        CollectorAccuracyService.restartStateMachine();
        runStartedServices();

        // an accurate fix without movement settles at the end of the burst
        locationFix(10f);
        fireTimeoutIn(30000);
        // stationary asks for PRIORITY_NO_POWER updates and sets a sampling interval of 60000 ms.
        assertState("stationary", LocationRequest.PRIORITY_NO_POWER);
        assertEquals(60000L, state.getScheduledSamplingInterval());

        // confident still results push the 5 min timeout back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // Sent 100 s into stationary, the still result with confidence 95 moves the timeout to
        // 300000 ms from now rather than from when stationary began.
        activityResult(DetectedActivity.STILL, 95);
        assertEquals(SystemClock.elapsedRealtime() + 300000, timeoutAlarm().triggerAtTime);

        // with battery saving on, a still timeout enters battery saving: no timeout is left
        ProfileStore.getInstance().setBatterySavingEnabled(true);
        shadowOf(MovesApplication.getSensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        fireTimeoutIn(300000);
        assertEquals("batterySaving", state.getAccuracyState());
        // In batterySaving no timeout alarm is set, so only the exit intent leads out.
        assertNull(timeoutAlarm());

        // significant motion or leaving the geofence sends the exit: back to high accuracy
        MovesApplication.getContext().startService(CollectorAccuracyService.exitBatterySavingIntent());
        runStartedServices();
        assertState("highAccuracy", LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Back in highAccuracy, the 30000 ms burst timeout is scheduled again.
        assertEquals(SystemClock.elapsedRealtime() + 30000, timeoutAlarm().triggerAtTime);
        // an exit outside battery saving is ignored
        MovesApplication.getContext().startService(CollectorAccuracyService.exitBatterySavingIntent());
        runStartedServices();
        // The second exit leaves the state at highAccuracy.
        assertEquals("highAccuracy", state.getAccuracyState());
    }
}
