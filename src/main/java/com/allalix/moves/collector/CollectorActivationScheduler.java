/*
 * Turns tracking back on after a delay or once charging starts. schedule arms a non-waking
 * elapsed-realtime alarm that broadcasts to DelayedTrackingReceiver and records the delay and a
 * wall-clock start in CollectorState. scheduleIfNeeded later checks that record and either enables
 * tracking or re-arms the alarm for the rest of the delay. Each enabling path commits the profile
 * flag before starting the collector service.
 */
package com.allalix.moves.collector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.CollectorService;

/**
 * Schedules turning tracking back on.
 */
public class CollectorActivationScheduler {

    /**
     * Schedules tracking to be turned on after the given delay.
     */
    public static void schedule(long delayMs) {
        AlarmManager alarmManager = MovesApplication.getAlarmManager();
        Context context = MovesApplication.getContext();
        Intent intent = new Intent(DelayedTrackingReceiver.ACTION_NAME, null,
                context, DelayedTrackingReceiver.class);
        // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // new call replaces any earlier alarm instead of adding another.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delayMs,
                PendingIntent.getBroadcast(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        CollectorState.getInstance().setTrackingSchedule(delayMs);
    }

    /**
     * Defers turning tracking on until the device starts charging.
     */
    public static void cancel() {
        // Only sets the start-on-charge flag, which resumeOnCharge reads.
        CollectorState.getInstance().enableStartOnCharge();
    }

    /**
     * Turns tracking on if the scheduled delay has passed, otherwise
     * schedules the remaining time again.
     */
    public static void scheduleIfNeeded() {
        CollectorState collectorState = CollectorState.getInstance();
        // Acts only while tracking is disabled and both stored schedule values are nonzero.
        if (!ProfileStore.getInstance().isTrackingDisabled() || !collectorState.isTrackingScheduled()) {
            return;
        }

        long intervalTime = collectorState.getTrackingIntervalMillis();
        // Uses the wall clock, as setTrackingSchedule does. For example, a 3,600,000 ms delay with
        // 1,000,000 ms passed re-arms for 2,600,000 ms; at 3,600,000 ms or more, tracking is
        // enabled at once.
        long timeSinceSchedule = System.currentTimeMillis() - collectorState.getTrackingTimestampMillis();
        if (intervalTime <= timeSinceSchedule) {
            ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
            CollectorService.startCollectorIfNotRunning(true);
        } else {
            long remainingTime = intervalTime - timeSinceSchedule;
            schedule(remainingTime);
        }
    }

    /**
     * Enables tracking when it is disabled and the start-on-charge flag is set; the flag itself is
     * left unchanged here.
     */
    public static void resumeOnCharge() {
        CollectorState collectorState = CollectorState.getInstance();
        if (!ProfileStore.getInstance().isTrackingDisabled() || !collectorState.isStartOnCharge()) {
            return;
        }

        ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
        CollectorService.startCollectorIfNotRunning(true);
    }

    public static class DelayedTrackingReceiver extends BroadcastReceiver {

        public static final String ACTION_NAME = AppEnvironment.extraKey("ACTION_DELAYED_TRACKING_ON");

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores other actions, and does nothing if the collector is already running or the
            // schedule has been cleared, so an alarm firing after clearTrackingSchedule has no
            // effect.
            if (!ACTION_NAME.equals(intent.getAction())) {
                return;
            }
            if (CollectorService.isCollectorRunning()) {
                return;
            }
            if (!CollectorState.getInstance().isTrackingScheduled()) {
                return;
            }

            ProfileStore.getInstance().setTrackingEnabled(true).commitChanges();
            CollectorService.startCollectorIfNotRunning(true);
        }

    }
}
