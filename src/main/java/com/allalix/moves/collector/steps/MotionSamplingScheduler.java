/*
 * Drives periodic motion and step collection. The repeating trigger goes through JobScheduler on
 * Lollipop to Marshmallow and through a repeating AlarmManager broadcast otherwise, and a separate
 * one-shot exact alarm covers doze. collectMotionAndSteps blocks for about three seconds while it
 * samples the accelerometer, stores the collection, updates the recent-movement flag and the
 * poor-sample counter, then turns the hardware step counter's cumulative total into a step record.
 * CollectorState holds the shared state: the scheduled interval, the last sample time, the
 * poor-sample count and the last hardware step count with its time.
 */
package com.allalix.moves.collector.steps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.service.CollectorService.AlarmReceiver;
import com.allalix.moves.collector.service.CollectorService.MovesMotionSampleJobService;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.step.StepEvent;
import com.allalix.moves.util.AccelerationStats;

public class MotionSamplingScheduler {
    static final String logTag = LogHelper.tagFor(MotionSamplingScheduler.class);
    public static final String ACTION_TAKE_MOTION_SAMPLE =
            AppEnvironment.intentAction("ACTION_TAKE_MOTION_SAMPLE");
    public static final String ACTION_TAKE_MOTION_SAMPLE_IN_DOZE =
            AppEnvironment.intentAction("ACTION_TAKE_MOTION_SAMPLE_IN_DOZE");
    public static final String ACTION_TRACKING_ERROR =
            AppEnvironment.intentAction("ACTION_TRACKING_ERROR");

    /**
     * Id returned by the last JobScheduler.schedule call, or -1 when none; cancellation uses the
     * fixed id 1 instead.
     */
    private static int scheduledJobId = -1;

    /**
     * Skips the work when the stored interval matches and a sample ran within the last minute,
     * since the existing schedule is evidently firing; otherwise it replaces the old schedule and
     * records the interval and the current time.
     */
    public static synchronized void scheduleMotionSampling(long intervalMillis) {
        if (ProfileStore.getInstance().isTrackingDisabled()) {
            LogHelper.logDebug(logTag, "operation attempted after collector stopped: scheduleMotionSampling");
            return;
        }
        CollectorState collectorState = CollectorState.getInstance();
        long previousInterval = collectorState.getScheduledSamplingInterval();
        boolean isSamplingScheduledRecently = isMotionSampleRecent();

        // Example: interval 60000 is stored and the last sample was 20 s ago, so it returns; with
        // the same interval but a last sample 5 min ago, it reschedules.
        if (previousInterval == intervalMillis && isSamplingScheduledRecently) {
            // interval is already set and was run recently, it is running correctly
            LogHelper.logDebug(logTag, "motion sampling already scheduled with same interval: " + intervalMillis);
            return;
        }

        LogHelper.logDebug(logTag, "scheduling new motion sampling callback, previous interval: " + previousInterval + ", new: " + intervalMillis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // scheduled up to Marshmallow
            ComponentName component = new ComponentName(MovesApplication.getContext(),
                    MovesMotionSampleJobService.class);
            // Job id 1 is fixed and shared with cancelMotionSampling; setPeriodic takes the
            // interval in milliseconds.
            JobInfo sampleJob = new JobInfo.Builder(1, component)
                    .setPeriodic(intervalMillis)
                    .build();
            JobScheduler jobScheduler = MovesApplication.getJobScheduler();

            // cancel any old job
            jobScheduler.cancelAll();

            scheduledJobId = jobScheduler.schedule(sampleJob);
        } else {
            // scheduled below Lollipop and above Marshmallow
            AlarmManager alarmManager = MovesApplication.getAlarmManager();
            // The first alarm fires one second from now on the elapsed-realtime clock and wakes
            // the device, then repeats every intervalMillis; it reuses request code 1 and
            // FLAG_UPDATE_CURRENT, so the new alarm replaces any earlier one built from the same
            // intent.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, intervalMillis, buildSampleAlarmIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Storing the interval and marking a sample now turns an immediate repeat call with the
        // same interval into a no-op for the next minute.
        collectorState.setScheduledSamplingInterval(intervalMillis);
        collectorState.markMotionSample();
    }

    /**
     * Sets a single exact alarm 15 minutes ahead that may fire while the device idles;
     * onDozeModeEntered re-arms it after each collection, so the chain continues while tracking is
     * enabled.
     */
    public static void scheduleDozeSampling() {
        // doze is supported from M on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ProfileStore.getInstance().isTrackingEnabled()) {
            AlarmManager alarmManager = MovesApplication.getAlarmManager();
            // 15 * 60 * 1000 = 900000 ms. Request code 2 keeps this alarm separate from the
            // periodic one with code 1, so cancelling either leaves the other in place.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (15 * 60 * 1000), buildDozeAlarmIntent());
        }
    }

    public static synchronized void cancelMotionSampling() {
        LogHelper.logDebug(logTag, "canceling motion sampling");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Job id 1 is fixed, so it is cancelled even when scheduledJobId was lost with the
            // process.
            JobScheduler jobScheduler = MovesApplication.getJobScheduler();
            jobScheduler.cancel(1);
            scheduledJobId = -1;
        } else {
            AlarmManager alarmManager = MovesApplication.getAlarmManager();
            // Flags 0 rebuild a PendingIntent matching the scheduled one (same action, component
            // and request code 1), and that match is what AlarmManager.cancel relies on.
            alarmManager.cancel(buildSampleAlarmIntent(0));
        }
        // set interval to null so that the same interval gets scheduled again
        CollectorState.getInstance().setScheduledSamplingInterval(null);
    }

    /**
     * Cancels the doze alarm through a matching request-code-2 intent; below M no doze alarm is
     * ever set, so it does nothing.
     */
    public static void cancelDozeSampling() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = MovesApplication.getAlarmManager();
            alarmManager.cancel(buildDozeAlarmIntent());
        }
    }

    /**
     * The accelerometer sample runs first and blocks for at least three seconds; after that, the
     * step counter's latest cumulative total is read.
     */
    public static void collectMotionAndSteps() {
        sampleMotion();
        recordHardwareSteps();
    }

    /**
     * Reports the doze event, collects at once and then arms the next doze alarm, so the cycle
     * repeats every 15 minutes.
     */
    public static void onDozeModeEntered() {
        EventSender.send(Event.motionEvent("doze", "Collect in doze mode"));
        MotionSamplingScheduler.collectMotionAndSteps();
        MotionSamplingScheduler.scheduleDozeSampling();
    }

    /**
     * Compares CollectorState's last-sample time, in elapsedRealtime milliseconds, with now; a gap
     * under one minute counts as recent.
     */
    public static boolean isMotionSampleRecent() {
        CollectorState collectorState = CollectorState.getInstance();
        boolean isSamplingScheduledRecently;
        long motionSamplingTimestamp = collectorState.getLastMotionSample();
        if (motionSamplingTimestamp < 0) {
            // a negative timestamp means the phone was booted
            LogHelper.logDebug(logTag, "motion sampling timestamp negative, phone booted, elapsed time " + SystemClock.elapsedRealtime()/1000);
            isSamplingScheduledRecently = false;
        } else {
            long curUptime = SystemClock.elapsedRealtime();
            long timeSinceLastMotionSample = curUptime - motionSamplingTimestamp;
            LogHelper.logDebug(logTag, "time since motion sampling last run: " + DateUtils.formatElapsedTime(timeSinceLastMotionSample/1000) + ", now: " + curUptime / 1000 + ", last: " + motionSamplingTimestamp / 1000);
            // Example: last sample at 100000 ms and now 145000 gives 45000 < 60000, recent; now
            // 200000 gives 100000, not recent.
            isSamplingScheduledRecently = timeSinceLastMotionSample < DateUtils.MINUTE_IN_MILLIS;
        }
        return isSamplingScheduledRecently;
    }

    /**
     * Both alarms broadcast explicitly to AlarmReceiver. The action and request code 1 identify
     * the periodic alarm, so scheduling and cancelling must build the same intent.
     */
    private static PendingIntent buildSampleAlarmIntent(int flags) {
        Context context = MovesApplication.getContext();
        Intent sampleIntent = new Intent(ACTION_TAKE_MOTION_SAMPLE, null, context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 1, sampleIntent, flags);
    }

    private static PendingIntent buildDozeAlarmIntent() {
        Intent dozeIntent = new Intent(ACTION_TAKE_MOTION_SAMPLE_IN_DOZE, null, MovesApplication.getContext(), AlarmReceiver.class);
        return PendingIntent.getBroadcast(MovesApplication.getContext(), 2, dozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Blocking: registers the listener at about 45 ms per event and sleeps three seconds. It then
     * keeps sleeping until the events span three seconds of sensor time or more than six seconds
     * have passed since start. The listener is unregistered in finally, and after that the
     * collection is stored, the last-sample time is marked and quality is judged.
     */
    private static void sampleMotion() {
        MotionSampleListener motionSampleListener = new MotionSampleListener();
        Sensor sensor = MovesApplication.getAccelerometer();
        SensorManager sensorManager = MovesApplication.getSensorManager();
        boolean registered;

        // store elapsed real time at start of sampling for timeout calculation
        long elapsedRealTimeAtStartNano = SystemClock.elapsedRealtime();
        // A 45000 µs request asks for about 22 events a second, so roughly 66 in three seconds,
        // above the 60 that evaluateSampleQuality expects.
        final int samplingPeriodUs = 45000;
        registered = sensorManager.registerListener(motionSampleListener, sensor, samplingPeriodUs);
        // A failed registration is reported but sampling goes on; no events arrive, so the loop
        // ends on the six-second limit and 0 samples raise an alert.
        if (!registered) {
            EventSender.send(Event.errorWithCause(logTag, "sensormanager registerlistener fail. Sensor:" + sensor + ", sensor delay:" + samplingPeriodUs, new IllegalStateException()));
        }

        try {
            // there appears no way to control sampling time, e.g. to wait for a specific number of events. check until enough time has elapsed.
            Thread.sleep(3000L);
            final long minimumTimeNano = 3000000000L;
            // 6000: upper limit to time a call to this method can take
            while(motionSampleListener.lastTimestamp - motionSampleListener.firstTimestamp < minimumTimeNano) {

                // The span is in sensor nanoseconds; the shortfall is converted to milliseconds
                // and capped at 1000. Example: a span of 2.4e9 ns leaves 600 ms, so it sleeps 600;
                // a span of 0 sleeps 1000.
                long additionalWaitTimeMillis = Math.min((minimumTimeNano - (motionSampleListener.lastTimestamp - motionSampleListener.firstTimestamp)) / 1000000, 1000);
                // sleep for the remaining sample time, at most one second
                Thread.sleep(additionalWaitTimeMillis);

                long timeNow = SystemClock.elapsedRealtime();
                // Measured from the moment of registration, so the method waits at most a little
                // over six seconds before it gives up.
                if (timeNow - elapsedRealTimeAtStartNano > 6000L) {
                    LogHelper.logWarning(logTag, "motion events did not cover expected sample time of (ms) 3000 in max time (ms) 6000, aborting");
                    EventSender.send(Event.motionEvent("timeout", "time:" + (SystemClock.elapsedRealtime() - elapsedRealTimeAtStartNano) + ", samples:" + motionSampleListener.sampleCount + ", lastMotionTimestamp:" +
                            motionSampleListener.lastTimestamp + ", first:" + motionSampleListener.firstTimestamp));
                    break;
                }
            }
            long timeNow = SystemClock.elapsedRealtime();
            long actualSampleTime = timeNow - elapsedRealTimeAtStartNano;
        } catch (InterruptedException e) {
            long timeNow = SystemClock.elapsedRealtime();
            long actualSampleTime = timeNow - elapsedRealTimeAtStartNano;
            LogHelper.logError(logTag, "timeout before " + motionSampleListener.sampleCount + "received", e);
            EventSender.send(Event.motionEvent("error", "motion sampling interrupted"));
        } catch (RuntimeException ex) {
            EventSender.send(Event.motionEvent("error", "exception" + ex.toString()));
            throw ex;
        } finally {
            sensorManager.unregisterListener(motionSampleListener);
        }

        writeMotionSample(motionSampleListener.sample);

        // set last time even if no samples were recorded
        CollectorState.getInstance().markMotionSample();

        evaluateSampleQuality(motionSampleListener);
    }

    /**
     * After computeAccelerationStats has run on the sample, a deviation above 0.007 sets the
     * recent-movement flag and anything else clears it; the collection then goes to
     * CollectionManager.
     */
    private static void writeMotionSample(MotionCollection sample) {
        CollectorState collectorState = CollectorState.getInstance();
        AccelerationStats.computeAccelerationStats(sample);
        if (sample.deviation > 0.007) {
            collectorState.setRecentMovement();
        } else {
            collectorState.clearRecentMovement();
        }

        LogHelper.logDebug(logTag, "writing motion for collection: " + sample.collectionId);
        CollectionManager.getInstance().addMotionCollection(sample);
    }

    /**
     * Keeps a running count of poor samples in the poor sample count: an alert adds one and
     * any other sample subtracts one. Once the count exceeds 10, ACTION_TRACKING_ERROR is
     * broadcast and the count restarts.
     */
    private static void evaluateSampleQuality(MotionSampleListener motionSampleListener) {
        CollectorState collectorState = CollectorState.getInstance();

        if (motionSampleListener.sampleCount < 60) {
            String msg = "expected 60 but only received: " + motionSampleListener.sampleCount;
            // still alert if we didn't collect enough data to take good conclusions.
            boolean alert = (motionSampleListener.sampleCount < 32 &&
                    motionSampleListener.sample.deviation > 0.007) || motionSampleListener.sampleCount < 8;
            if (alert) {
                collectorState.incrementPoorSampleCount();
                // Example: with the count at 10, one more alert makes 11, which broadcasts the
                // error and resets the count.
                if (collectorState.getPoorSampleCount() > 10) {
                    MovesApplication.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_TRACKING_ERROR));
                    EventSender.send(Event.motionEvent("alert", msg));
                    collectorState.resetPoorSampleCount();
                }
                // Every alert is also reported on its own, including the one that set off the
                // broadcast.
                EventSender.send(Event.motionEvent("error", msg));
            } else {
                collectorState.decrementPoorSampleCount();
            }
            LogHelper.logWarning(logTag, msg);
        } else {
            collectorState.decrementPoorSampleCount();
        }
    }

    /**
     * The counter reports cumulative totals, so the difference from the stored last count gives
     * the steps taken since the previous call, recorded over the time between the two readings.
     */
    private static void recordHardwareSteps() {
        Sensor stepCounterSensor = MovesApplication.getStepSensor();
        if (stepCounterSensor == null) {
            //quietly exit - step counting is optional
            LogHelper.logDebug(logTag, "no hardware step counter available");
            return;
        }
        Context context = MovesApplication.getContext();
        CollectorState collectorState = CollectorState.getInstance();
        StepEvent latestCollectedEvent = StepCounterManager.getLatestSteps();
        // No reading is available, so the stored hardware count is cleared and counting is
        // started; startStepCounting leaves an existing listener as it is.
        if (latestCollectedEvent == null) {
            // there are sometimes no events
            EventSender.send(Event.otherEvent("hwSteps", "no step events but sensor available, start service"));
            collectorState.clearHardwareStepCount();
            StepCounterManager.startStepCounting();
        } else {
            LogHelper.logDebug(logTag, "latest event collected: " + latestCollectedEvent);

            long lastTimestamp = collectorState.getLastHardwareStepCountMillis();
            int lastStepCount = collectorState.getLastHardwareStepCount();
            long currentTimestamp = latestCollectedEvent.millis;
            int currentStepCount = latestCollectedEvent.steps;
            int newSteps = currentStepCount - lastStepCount;
            // lastTimestamp 0 means there is no baseline yet, so only the baseline is stored.
            // Example: 1200 stored at t1 and 1350 now at t2 give a HW record of 150 steps from t1
            // to t2.
            if (lastTimestamp != 0) { // don't record on first run
                // A lower total, for example 1350 followed by 40, gives a negative difference; no
                // record is written, but 40 still becomes the baseline below, so the next
                // difference counts from 40.
                if (newSteps >= 0) {
                    StepData stepData = new StepData("HW", lastTimestamp, currentTimestamp, newSteps, 0);
                    CollectionManager.getInstance().addStepData(stepData, true);
                } else {
                    EventSender.send(Event.errorWithCause("steps", "skipping negative new step count, new: " + newSteps + ", last: " + lastStepCount + ", current: " + currentStepCount, null));
                }
            }
            collectorState.setLastHardwareStepCount(currentStepCount, currentTimestamp);
        }
    }
}
