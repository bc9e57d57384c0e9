/*
 * Sends a doze event carrying "true" or "false" from PowerManager.isDeviceIdleMode whenever the
 * broadcast arrives. Below API 23, where that method does not exist, it does nothing.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

public class IdleModeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            EventSender.send(Event.otherEvent("doze", Boolean.toString(powerManager.isDeviceIdleMode())));
        }
    }
}
