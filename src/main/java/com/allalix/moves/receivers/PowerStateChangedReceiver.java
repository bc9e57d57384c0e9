/*
 * Turns battery broadcasts into events. The low and okay actions each send a single battery event.
 * A battery-changed action sends a level event and a status event together, but only when the raw
 * level or status differs from the pair stored in CollectorState; that pair is then updated. Any
 * other action is ignored.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.allalix.moves.AppFlags;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

public class PowerStateChangedReceiver extends BroadcastReceiver {
	
	private static final boolean DEBUG = AppFlags.debugMode;
	private static final String TAG = LogHelper.tagFor(PowerStateChangedReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        if(Intent.ACTION_BATTERY_LOW.equals(action)) {
			EventSender.send(Event.batteryEvent("low", null));

		} else if(Intent.ACTION_BATTERY_OKAY.equals(action)) {
			EventSender.send(Event.batteryEvent("ok", null));
		
		} else if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
			// Missing extras fall back to scale 100 and level 0, giving a level of 0.0; with level
			// 45 and scale 100 the event carries 0.45.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			float batteryLevel = ((float)level / (float)scale);
			// Defaults to 0 when the extra is absent, and 0 maps to "unknown" below.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            CollectorState state = CollectorState.getInstance();

            if(DEBUG) LogHelper.logDebug(TAG, "level " + level + " scale " + scale + " status " + status);

            // The last level and status are read from getLastBatteryLevel and getLastBatteryStatus
            // and written back with setLastBattery. Repeated broadcasts with the same raw level and
            // status send no events.
            if(level != state.getLastBatteryLevel() || status != state.getLastBatteryStatus()){
                if(DEBUG) LogHelper.logDebug(TAG, "battery level or state changed");

                String strStatus;
                // Maps the BatteryManager status codes to the strings sent in the status event;
                // any other code, including BATTERY_STATUS_UNKNOWN, becomes "unknown".
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        strStatus = "charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        strStatus = "discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        strStatus = "full";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        strStatus = "notCharging";
                        break;
                    default:
                        strStatus = "unknown";
                }
                EventSender.send(
                        Event.batteryEvent("level", String.valueOf(batteryLevel)),
                        Event.batteryEvent("status", strStatus)
                );
                // Stored only after the events are sent, so the next broadcast is compared with
                // what was last reported.
                state.setLastBattery(level,status);

            } else {
                if(DEBUG) LogHelper.logDebug(TAG, "battery level and state not changed, not logging");
            }
        }
	}
}
