/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting): not served.
 * Plain: values and exceptions are only written to the local log (android.util.Log); nothing is
 * sent anywhere. Only the members the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
