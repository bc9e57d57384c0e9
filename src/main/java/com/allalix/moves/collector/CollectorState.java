/*
 * Keeps collector bookkeeping in a lazily created singleton. Most values are read and written
 * straight through the private preferences file with apply(), so they outlive the process. Two
 * clocks are used: SystemClock.elapsedRealtime for state entry, accurate location, motion samples
 * and collector runs, which restarts at each boot, and System.currentTimeMillis for reminders, the
 * summary activity and the tracking schedule. Values read back compare only against the clock they
 * were stored with.
 */
package com.allalix.moves.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.util.DateHelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Some collector values live in the "collector_state" preferences file. The last network, last
 * battery, poor sample count and last collector run are kept only in memory and start empty in
 * each process.
 */
public class CollectorState {

    private static volatile CollectorState instance;

    /**
     * Double-checked locking; the volatile field ensures a thread that sees a non-null instance
     * sees it fully built.
     */
    public static CollectorState getInstance() {
        if (instance == null) {
            synchronized (CollectorState.class) {
                if (instance == null) {
                    instance = new CollectorState(MovesApplication.getContext());
                }
            }
        }
        return instance;
    }

    private final SharedPreferences preferences;
    /**
     * Atomic so markCollectorRun can read the old value and store the new one in one step.
     */
    private final AtomicLong lastCollectorRun = new AtomicLong();

    private String lastNetworkType;
    private String lastNetworkFingerprint;
    private long lastNetworkTime;
    private int lastBatteryLevel;
    private int lastBatteryStatus;
    private long lastBatteryTime;

    private long poorSampleCount;

    private CollectorState(Context ctx) {
        preferences = ctx.getSharedPreferences("collector_state", Context.MODE_PRIVATE);
    }
    
    /* --- public methods --- */

    public void markStateEntered() {
        // Elapsed realtime, so the value means something only within the same boot.
        long entered = SystemClock.elapsedRealtime();
        preferences.edit()
                .putLong(STATE_ENTERED, entered)
                .apply();
    }

    public long getStateEnterTimestamp() {
        return preferences.getLong(STATE_ENTERED, 0L);
    }

    public void setRecentMovement() {
        preferences.edit().putBoolean(RECENT_MOVEMENT, true).apply();
    }
    
    public boolean hasRecentMovement() {
        return preferences.getBoolean(RECENT_MOVEMENT, false);
    }

    public void clearRecentMovement() {
        preferences.edit().putBoolean(RECENT_MOVEMENT, false).apply();
    }
    
    /**
     * Storing 0 makes hasRecentAccurateLocation false, since it requires a positive stored time.
     */
    public void clearAccurateLocation() {
        preferences.edit().putLong(LAST_ACCURATE_LOCATION, 0).apply();
    }
    
    public boolean hasRecentAccurateLocation() {
        long currentTime = SystemClock.elapsedRealtime();
        long lastActiveTime = preferences.getLong(LAST_ACCURATE_LOCATION, 0L);
        // True only within 60 s of markAccurateLocation. For example, marked at 100,000 and now
        // 150,000 gives 50,000 < 60,000, so true. A stored time ahead of now, from before a
        // reboot, counts as not recent, and so does 0 (cleared), even in the first minute after boot.
        return lastActiveTime > 0 && lastActiveTime < currentTime && (currentTime - lastActiveTime) < 60 * 1000;
    }
    
    public void markAccurateLocation() {
        long currentTime = SystemClock.elapsedRealtime();
        preferences.edit().putLong(LAST_ACCURATE_LOCATION, currentTime).apply();
    }

    /**
     * Returns -1 when no interval is stored; passing null to the setter removes the key and brings
     * back -1.
     */
    public long getScheduledSamplingInterval() {
        return preferences.getLong(SAMPLING_INTERVAL, -1L);
    }

    public void setScheduledSamplingInterval(Long ms) {
        putOrRemove(SAMPLING_INTERVAL, ms);
    }

    public int getCachedSteps() {
        return preferences.getInt(CACHED_STEPS, 0);
    }

    public void setCachedSteps(int steps) {
        preferences.edit().putInt(CACHED_STEPS, steps).apply();
    }

    public long getPoorSampleCount() {
        return poorSampleCount;
    }

    /**
     * In memory only, so the count starts at 0 in each process; decrement stops at 0.
     */
    public void incrementPoorSampleCount() {
        poorSampleCount += 1;
    }

    public void decrementPoorSampleCount() {
        if (poorSampleCount > 0) {
            poorSampleCount -= 1;
        }
    }

    public void resetPoorSampleCount() {
        poorSampleCount = 0;
    }

    public int getLastBatteryLevel() {
        return lastBatteryLevel;
    }

    public int getLastBatteryStatus() {
        return lastBatteryStatus;
    }

    public void setLastBattery(int level, int status) {
        lastBatteryLevel = level;
        lastBatteryStatus = status;
        // Records when the battery values were set, on the elapsed clock.
        lastBatteryTime = SystemClock.elapsedRealtime();
    }

    public boolean isStartOnCharge() {
        return preferences.getBoolean(START_ON_CHARGE, false);
    }

    public void enableStartOnCharge() {
        preferences.edit().putBoolean(START_ON_CHARGE, true).apply();
    }

    public void disableStartOnCharge() {
        preferences.edit().putBoolean(START_ON_CHARGE, false).apply();
    }

    public String getLastNetworkType() {
        return lastNetworkType;
    }

    public String getLastNetworkFingerprint() {
        return lastNetworkFingerprint;
    }

    public void setLastNetwork(String type, String fingerprint) {
        this.lastNetworkType = type;
        this.lastNetworkFingerprint = fingerprint;
        this.lastNetworkTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the previous run time and stores now atomically, so two callers never get the same
     * previous value. For example, previous 50,000 and now 80,000 returns 50,000 and stores
     * 80,000; 0 means no run since process start or clearCollectorRun.
     */
    public long markCollectorRun() {
        return lastCollectorRun.getAndSet(SystemClock.elapsedRealtime());
    }

    public void clearCollectorRun() {
        lastCollectorRun.set(0);
    }

    public long getLastCollectorRun() {
        return lastCollectorRun.get();
    }

    public void markMotionSample() {
        saveLastMotionSample(SystemClock.elapsedRealtime());
    }

    public long getLastMotionSample() {
        // Returns 0 if never marked, -1 if the stored time is ahead of the elapsed clock, and
        // otherwise the stored elapsed time. The -1 is written back, so later calls return -1
        // until the next mark.
        long now = SystemClock.elapsedRealtime();
        long lastSample = preferences.getLong(MOTION_SAMPLE_TIMESTAMP, 0L);
        if (lastSample > now) {
            // we must have restarted
            lastSample = -1L;
            saveLastMotionSample(lastSample);
        }
        return lastSample;
    }

    public void setAccuracyState(String state) {
        preferences.edit().putString(ACCURACY_STATE, state).apply();
    }

    public String getAccuracyState() {
        return preferences.getString(ACCURACY_STATE, null);
    }

    public long getLastHardwareStepCountMillis() {
        return preferences.getLong(LAST_HARDWARE_TIME, 0L);
    }

    public int getLastHardwareStepCount() {
        return preferences.getInt(LAST_HARDWARE_STEPS, 0);
    }

    /**
     * Both keys go in one editor so the count and its time are written together.
     */
    public void setLastHardwareStepCount(int steps, long timestampMillis) {
        preferences.edit()
                .putInt(LAST_HARDWARE_STEPS, steps)
                .putLong(LAST_HARDWARE_TIME, timestampMillis)
                .apply();
    }

    /**
     * Clears every key in the file, including the tracking schedule, start-on-charge flag and
     * pipeline start date; in-memory fields keep their values.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
    }

    /**
     * Forgets the last hardware step count and its time.
     */
    public void clearHardwareStepCount() {
        // Writes zeros rather than removing keys; the getters also default to 0, so both read the
        // same as never set.
        preferences.edit()
                .putInt(LAST_HARDWARE_STEPS, 0)
                .putLong(LAST_HARDWARE_TIME, 0)
                .apply();
    }

    public void resetStepCounter() {
        clearHardwareStepCount();
    }

    /**
     * Reminder and summary times are wall-clock millis, 0 when never marked.
     */
    public long getLastAccountCreateReminder() {
        return preferences.getLong(ACCOUNT_CREATE_REMINDER, 0L);
    }

    public void markAccountCreateReminder() {
        preferences.edit().putLong(ACCOUNT_CREATE_REMINDER, System.currentTimeMillis()).apply();
    }

    public long getLastEmailVerifyReminder() {
        return preferences.getLong(EMAIL_VERIFY_REMINDER, 0L);
    }

    public void markEmailVerifyReminder() {
        preferences.edit().putLong(EMAIL_VERIFY_REMINDER, System.currentTimeMillis()).apply();
    }
    
    public String getLastSummaryDay() {
        return preferences.getString(LAST_SUMMARY_DAY, null);
    }
    
    public void setLastSummaryDay(String date) {
        preferences.edit().putString(LAST_SUMMARY_DAY, date).apply();
    }
    
    public long getLastSummaryActivityCreate() {
        return preferences.getLong(SUMMARY_ACTIVITY_SHOWN, 0L);
    }
    
    public void markSummaryActivityCreate() {
        preferences.edit().putLong(SUMMARY_ACTIVITY_SHOWN, System.currentTimeMillis()).apply();
    }

    /**
     * Written only on the first call; later calls keep the original date. Until then the getter
     * returns an empty string.
     */
    public void ensurePipelineStartDate() {
        if (!preferences.contains(KEY_START_DATE)) {
            preferences.edit().putString(KEY_START_DATE, SummaryTable.formatDate(DateHelper.today())).apply();
        }
    }

    public String getPipelineStartDate() {
        return preferences.getString(KEY_START_DATE, "");
    }

    public void setHasRunningEvent(boolean hasRun) {
        preferences.edit().putBoolean(KEY_RUN_EVENT, hasRun).apply();
    }
    
    public void setHasCyclingEvent(boolean hasCycle) {
        preferences.edit().putBoolean(KEY_CYCLE_EVENT, hasCycle).apply();
    }
    
    /**
     * When the flag has never been written, refreshActivityFlags runs first; if the key is still
     * absent the result is false. hasCyclingEvent follows the same rule.
     */
    public boolean hasRunningEvent() {
        if (!preferences.contains(KEY_RUN_EVENT)) {
            SummaryProcessor.refreshActivityFlags();
        }
        return preferences.getBoolean(KEY_RUN_EVENT, false);
    }
    
    public boolean hasCyclingEvent() {
        if (!preferences.contains(KEY_CYCLE_EVENT)) {
            SummaryProcessor.refreshActivityFlags();
        }
        return preferences.getBoolean(KEY_CYCLE_EVENT, false);
    }

    /**
     * Needs both values nonzero, so a zero delay passed to setTrackingSchedule never counts as
     * scheduled.
     */
    public boolean isTrackingScheduled() {
        return preferences.getLong(KEY_START_TRACKING_INTERVAL, 0L) != 0 &&
               preferences.getLong(KEY_START_TRACKING_TIMESTAMP, 0L) != 0;

    }

    public void clearTrackingSchedule() {
        preferences.edit().putLong(KEY_START_TRACKING_INTERVAL, 0L).apply();
        preferences.edit().putLong(KEY_START_TRACKING_TIMESTAMP, 0L).apply();
    }

    public void setTrackingSchedule(long delayMs) {
        preferences.edit().putLong(KEY_START_TRACKING_INTERVAL, delayMs)
                .apply();
        // Wall-clock start time, which scheduleIfNeeded subtracts from the current time to find
        // how much of the delay has passed.
        preferences.edit().putLong(KEY_START_TRACKING_TIMESTAMP,
                System.currentTimeMillis()).apply();
    }

    public long getTrackingIntervalMillis() {
        return preferences.getLong(KEY_START_TRACKING_INTERVAL, 0L);
    }

    public long getTrackingTimestampMillis() {
        return preferences.getLong(KEY_START_TRACKING_TIMESTAMP, 0L);
    }

    /* --- private methods --- */

    private void saveLastMotionSample(long timestamp) {
        preferences.edit().putLong(MOTION_SAMPLE_TIMESTAMP, timestamp).apply();
    }

    /**
     * A null value removes the key, so the matching getter falls back to its default.
     */
    private void putOrRemove(String key, Long value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putLong(key, value).apply();
        }
    }

    /* --- constants --- */

    private static final String STATE_ENTERED = "state_enter_timestamp";
    private static final String ACCOUNT_CREATE_REMINDER = "last_account_create_reminder";
    private static final String EMAIL_VERIFY_REMINDER = "last_email_verify_reminder";
    private static final String MOTION_SAMPLE_TIMESTAMP = "last_motion_sample_timestamp";
    private static final String RECENT_MOVEMENT = "has_recent_movement";
    private static final String SAMPLING_INTERVAL = "scheduled_motion_sampling_interval";
    private static final String ACCURACY_STATE = "collector_accuracy_state";
    private static final String LAST_HARDWARE_STEPS = "last_hardware_step_count";
    private static final String LAST_HARDWARE_TIME = "last_hardware_step_count_millis";
    private static final String LAST_ACCURATE_LOCATION = "last_accurate_location_timestamp";
    private static final String LAST_SUMMARY_DAY = "last_summary_day";
    private static final String SUMMARY_ACTIVITY_SHOWN = "last_summary_activity_create";
    private static final String CACHED_STEPS = "cached_steps";
    private static final String START_ON_CHARGE = "start_tracking_on_charge";
    private static final String KEY_START_DATE = "pipeline_start_date";
    private static final String KEY_RUN_EVENT = "has_running_event";
    private static final String KEY_CYCLE_EVENT = "has_cycling_event";
    private static final String KEY_START_TRACKING_INTERVAL = "start_tracking_interval_millis";
    private static final String KEY_START_TRACKING_TIMESTAMP = "start_tracking_timestamp_millis";

}
