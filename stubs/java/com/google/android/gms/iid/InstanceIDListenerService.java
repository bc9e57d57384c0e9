/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Play services Instance ID):
 * not served. Plain: there is no push service here, so nothing triggers onTokenRefresh and the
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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
