/*
 * Forwards each LogSink call to Android logcat, passing the message through LogHelper.passThrough,
 * which returns it unchanged; warn and warnWithCause both use Log.w.
 */
package com.allalix.moves.log;

import android.util.Log;

public class LogcatLogger implements LogSink {

    /** {@inheritDoc} */
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, LogHelper.passThrough(message));
    }

    /** {@inheritDoc} */
    @Override
    public void warn(String tag, String message) {
        Log.w(tag, LogHelper.passThrough(message));
    }

    /** {@inheritDoc} */
    @Override
    public void error(String tag, String message, Throwable error) {
        // logErrorMessage passes a null cause here, which Log.e accepts.
        Log.e(tag, LogHelper.passThrough(message), error);
    }

    /** {@inheritDoc} */
    @Override
    public void warnWithCause(String tag, String message, Throwable cause) {
        Log.w(tag, LogHelper.passThrough(message), cause);
    }
}
