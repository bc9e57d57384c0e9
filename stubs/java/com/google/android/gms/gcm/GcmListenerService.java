/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Play services GCM): not served.
 * Plain: there is no push service here, so nothing delivers messages to onMessageReceived and the
 * service binds to nothing. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
