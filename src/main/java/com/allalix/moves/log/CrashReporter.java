/*
 * Routes crash reporting through Crashlytics. Fabric.with in initCrashlytics starts the
 * Crashlytics kit that the other static calls report through, so initCrashlytics comes first; it
 * also tags the run with the stored user id.
 */
package com.allalix.moves.log;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.allalix.moves.ProfileStore;

/** thin crash reporting wrapper around Crashlytics */
public class CrashReporter {
	
	/** log */
	private static final String logTag = LogHelper.tagFor(CrashReporter.class); 
	
	/** init for this app run */
	public static void initCrashlytics(Context context) {
		Fabric.with(context, new Crashlytics());
        Crashlytics.setString("debug", String.valueOf(false));

        Crashlytics.setUserIdentifier(ProfileStore.getInstance().getUserId());
	}

    public static void setUser(ProfileStore store) {
        Crashlytics.setUserIdentifier(store.getUserId());
    }
	
	public static void logException(Throwable t) {
		// Written to the local log first, then sent as a non-fatal Crashlytics report.
		LogHelper.logErrorMessage(logTag, t.toString());

	    Crashlytics.logException(t);
	}
}
