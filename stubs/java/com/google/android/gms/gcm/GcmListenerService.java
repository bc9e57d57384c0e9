/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Play services GCM): not served.
 * Plain: there is no push service here; a com.google.android.c2dm.intent.RECEIVE intent started at
 * the service (as the push service delivers a message) is handed to onMessageReceived, its extras
 * as the message and "from" as the sender. The service binds to nothing. Only the members the app
 * calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
