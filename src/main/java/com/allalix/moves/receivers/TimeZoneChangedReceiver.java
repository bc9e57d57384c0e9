package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.model.TimeZoneEvent;

import java.util.TimeZone;

/**
 * Manifest receiver for ACTION_TIMEZONE_CHANGED, enabled and disabled with tracking by
 * CollectorService. Records the new zone in the current collection.
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // The "time-zone" extra names the new zone; without it the process default is used.
        String zoneId = intent.getStringExtra("time-zone");
        TimeZone zone = zoneId != null ? TimeZone.getTimeZone(zoneId) : TimeZone.getDefault();
        CollectionManager.getInstance().addTimeZoneEvent(new TimeZoneEvent(System.currentTimeMillis(), zone));
        CollectionManager.getInstance().flush();
    }
}
