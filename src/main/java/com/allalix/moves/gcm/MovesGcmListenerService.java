/*
 * Turns each incoming GCM message into a notification. The title falls back to the app name
 * string, and the message is used as both the short and the expanded text. Tapping the
 * notification fires the pending intent from SummaryActivity.getPendingIntentDaysAgo with 0.
 */
package com.allalix.moves.gcm;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.phone.SummaryActivity;

public class MovesGcmListenerService extends GcmListenerService {

    private static final String TAG = LogHelper.tagFor(MovesGcmListenerService.class);

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Looked up once per service instance and reused by every onMessageReceived call.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title", getString(R.string.m_app_name));
        String message = data.getString("message");

        // A missing message is only logged; the notification is still built and posted with null
        // text.
        if (message == null) {
            LogHelper.logErrorMessage(TAG, "Received push notification without message");
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.m_ic_notification_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setContentIntent(SummaryActivity.getPendingIntentDaysAgo(this, 0));

        // Because the id is always 1, each new message replaces the previous notification instead
        // of adding another.
        notificationManager.notify(1, builder.build());
    }

}
