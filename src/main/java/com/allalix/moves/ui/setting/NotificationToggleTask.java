/*
 * Runnable posted by NotificationToggleListener that applies the captured switch state when it
 * runs.
 */
package com.allalix.moves.ui.setting;

import com.allalix.moves.service.ActivityNotificationService;

class NotificationToggleTask implements Runnable {

    final NotificationToggleListener owner;
    final boolean enabled;

    NotificationToggleTask(NotificationToggleListener owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // On enable, schedules the daily notification with argument 0; on disable, calls the
        // unschedule method instead.
        if (enabled) {
            ActivityNotificationService.scheduleDailyNotification(0);
        } else {
            ActivityNotificationService.unscheduleDailyNotifications();
        }
    }
}
