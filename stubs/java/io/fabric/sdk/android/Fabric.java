/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, which starts Crashlytics): not served.
 * Plain: with() only notes the kits in the local log (android.util.Log); nothing is started or
 * sent. Only the members the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (instance == null) {
            instance = new Fabric();
            Log.d("Fabric", "with " + kits.length + " kit(s); crash reporting stays local");
        }
        return instance;
    }
}
