/*
 * Stand-in for com.google.android.gms.iid.InstanceID (Play services Instance ID): not served.
 * Plain: there is no push service here, so getToken always throws IOException, which its caller
 * treats as a failed registration and retries later. Only the members the app calls.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static InstanceID instance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("no push service");
    }
}
