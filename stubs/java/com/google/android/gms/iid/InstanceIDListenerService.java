/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Play services Instance ID):
 * not served. Plain: there is no push service here; a com.google.android.gms.iid.InstanceID intent
 * started at the service (as the push service asks for a token refresh) calls onTokenRefresh. The
 * service binds to nothing. Only the members the app calls.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
