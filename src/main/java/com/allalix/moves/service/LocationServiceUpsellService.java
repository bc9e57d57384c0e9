/*
 * Reminds the user, through alarms and a notification, to turn location on while tracking is
 * enabled. The reminder state lives in NuxManager as a shown count and a scheduled wall-clock
 * time. scheduleUpsell sets an alarm from the count; onHandleIntent runs when it fires, raises the
 * count, schedules the next alarm and posts the notification; rescheduleUpsell re-arms the stored
 * time. Whenever tracking is disabled or location is already on, each entry point clears both
 * values instead.
 */
package com.allalix.moves.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.phone.SummaryActivity;

public class LocationServiceUpsellService extends IntentService {
    private static final String logTag = LogHelper.tagFor(LocationServiceUpsellService.class);

    public static final String ACTION_UPSELL = AppEnvironment.intentAction("ACTION_LS_UPSELL");

    public static void scheduleUpsell() {
        if (ProfileStore.getInstance().isTrackingDisabled() ||
                MovesApplication.isLocationEnabled()) {
            resetUpsell();
            return;
        }

        NuxManager nux = NuxManager.getInstance();
        long scheduledAt = nux.getLsUpsellNotificationTimestampMs();
        // A nonzero stored time means an alarm is already set; returning keeps that time rather
        // than pushing it later.
        if (scheduledAt > 0L) {
            return;
        }

        int notificationCount = nux.getLsUpsellNotificationCount();
        long next = System.currentTimeMillis();

        // Delays grow with the count: the first alarm is due at once, and after notifications 1, 2
        // and 3 the next comes 1, 5 and 14 days later; at count 4 the state is cleared and no
        // alarm is set.
        switch (notificationCount) {
            case 0: // initial state
                break;
            case 1:
                next += 86400000L; // +1 day
                break;
            case 2:
                next += 432000000L; // +5 days
                break;
            case 3:
                next += 1209600000L; // +14 days
                break;
            default:
                // give up prompting
                resetUpsell();
                return;
        }

        nux.setLsUpsellNotificationTimestampMs(next);
        // RTC alarms use wall-clock time and do not wake the device.
        MovesApplication.getAlarmManager().set(AlarmManager.RTC, next, createPendingIntent());
    }

    public static void rescheduleUpsell() {
        if (ProfileStore.getInstance().isTrackingDisabled() ||
                MovesApplication.isLocationEnabled()) {
            resetUpsell();
            return;
        }

        NuxManager nux = NuxManager.getInstance();
        long timestamp = nux.getLsUpsellNotificationTimestampMs();
        if (timestamp > 0L) {
            // Re-arms the stored time without changing the count; with no stored time nothing is
            // set.
            MovesApplication.getAlarmManager().set(AlarmManager.RTC, timestamp, createPendingIntent());
        }
    }

    private static PendingIntent createPendingIntent() {
        // Request code 1 with the same intent yields the same PendingIntent, so each new alarm
        // replaces the one set before.
        return PendingIntent.getService(
                MovesApplication.getContext(), 1, createIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent createIntent() {
        return new Intent(ACTION_UPSELL, null, MovesApplication.getContext(), LocationServiceUpsellService.class);
    }

    private static void resetUpsell() {
        NuxManager nux = NuxManager.getInstance();

        nux.setLsUpsellNotificationCount(0);
        nux.setLsUpsellNotificationTimestampMs(0L);
    }

    public LocationServiceUpsellService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ProfileStore.getInstance().isTrackingDisabled() ||
                MovesApplication.isLocationEnabled()) {
            resetUpsell();
            return;
        }

        NuxManager nux = NuxManager.getInstance();

        int notificationCount = nux.getLsUpsellNotificationCount();
        notificationCount += 1; // we are showing next one

        // The raised count is stored before scheduleUpsell reads it, so the next delay follows
        // this notification; after the fourth notification the count reads 4 and the state is
        // cleared.
        nux.setLsUpsellNotificationCount(notificationCount);
        nux.setLsUpsellNotificationTimestampMs(0L); // reset, so we can reschedule
        scheduleUpsell();

        EventSender.send(Event.funnelEvent(
                "impression", "lsNotificationUpsell.notification." + notificationCount));

        String title = getString(R.string.m_ls_upsell_notification_title);
        String message = getString(R.string.m_ls_upsell_notification_message);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.m_ic_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(SummaryActivity.getUpsellPendingIntent())
                .setAutoCancel(true)
                .setTicker(message)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 replaces an earlier upsell notification that is still shown.
        manager.notify(1, notification);
    }
}
