package com.allalix.moves.log;

/**
 * Output sink for log messages.
 */
public interface LogSink {

    /**
     * Sink equivalent for {@link android.util.Log#d(String, String)}
     * @param tag of the tag
     * @param message with the details
     */
    void debug(String tag, String message);

    /**
     * Sink equivalent for {@link android.util.Log#w(String, String)}
     * @param tag of the tag
     * @param message with the details
     */
    void warn(String tag, String message);

    /**
     * Sink equivalent for {@link android.util.Log#e(String, String, Throwable)}
     * @param tag of the tag
     * @param message with the details
     * @param cause namesake
     */
    void error(String tag, String message, Throwable cause);

    /**
     * Sink equivalent for {@link android.util.Log#w(String, String, Throwable)}
     * @param tag of the tag
     * @param message with the details
     * @param cause namesake
     */
    void warnWithCause(String tag, String message, Throwable cause);

}
