package com.allalix.moves.log;

import android.util.Log;

import com.allalix.moves.AppEnvironment;

/**
 * Thin wrapper around {@link Log}, so that all logging is done in one place.
 */
public class LogHelper {

    /** build type and dot */
    private static final String tagPrefix = AppEnvironment.INSTANCE.getEnvironment() + ".";

    /** impl */
    private static LogSink logger = new LogcatLogger();

    /** log level from {@link Log} to switch on (level XXX and above will be logged) */
    private static int level = Log.WARN;

    /**
     * If true, logged errors are rethrown.
     */
    private static boolean failOnError = false;

    /**
     * Common tag prefixer.
     * @param tag mandatory
     * @return prefixed tag
     */
    public static String withPrefix(final String tag) {
        // The tag "Event" becomes the environment name, a dot, then "Event".
        return tagPrefix + tag;
    }

    /**
     * Requests to turn failOnError on are refused and logged; turning it off clears the flag.
     *
     * @param failOnError override
     */
    public static void setFailOnError(boolean failOnError) {
        // Only false is accepted, so the flag can be cleared here but never set.
        if (failOnError) {
            logErrorMessage(tagPrefix + "Logger", "refusing to turn on failOnError in non debug build");
        }
        else {
            LogHelper.failOnError = failOnError;
            logDebug(tagPrefix + "Logger", "failOnError is " + failOnError);
        }
    }

    /**
     * @return true if logged errors are rethrown
     */
    public static boolean isFailOnError() {
        return failOnError;
    }

    /**
     * Convenience for log tag construction.
     * @param packageNames per class for the tag
     * @return searchable tag
     */
    public static String tagFor(Class... classes) {
        // tagFor(A.class, B.class) yields the prefix plus "A.B". No classes yields the bare
        // prefix.
        final int totalClasses = classes.length;

        StringBuilder builder = new StringBuilder();
        int current = 0;

        for (Class one : classes) {
            builder.append(one.getSimpleName());

            // A dot separates the names but never follows the last one.
            if (current < (totalClasses -1)) {
                builder.append(".");
            }

            ++current;
        }

        return withPrefix(builder.toString());
    }

    /**
     * Log exceptions in production.
     *
     * @param tag for grouping.
     * @param details, tokens from the environment you'll appreciate later
     * @param t throwable
     */
    public static void logError(String tag, String details, Throwable t) {

        // level is WARN, so errors and warnings pass and debug output is dropped.
        if (level <= Log.ERROR) {
            logger.error(tag, details, t);
        }

        // dump it right here, hope someone will see it
        if (failOnError) {
            // Thrown after logging, so the message reaches the sink first.
            throw new RuntimeException(tag + ":" + details, t);
        }

    }

    /**
     * Log exceptions in production.
     *
     * @param tag for grouping.
     * @param details, tokens from the environment you'll appreciate later
     */
    public static void logErrorMessage(String tag, String details) {
        logError(tag, details, null);
    }

    /**
     * Debug level log.
     *
     * @param tag for grouping.
     * @param details, tokens from the environment you'll appreciate later
     */
    public static void logDebug(String tag, String details) {
        // DEBUG is below the WARN level set above, so this logs only if level is lowered.
        if (level <= Log.DEBUG) {
            logger.debug(tag, details);
        }
    }

    /**
     * log a failure scenario that isn't fatal
     * @param tag for grouping
     * @param details explaining warning
     */
    public static void logWarning(String tag, String details) {
        if (level <= Log.WARN) {
            logger.warn(tag, details);
        }
    }

    /**
     * log a failure scenario that isn't fatal
     * @param tag for grouping
     * @param details explaining warning
     */
    public static void logWarningWithCause(String tag, String details, Throwable error) {
        if (level <= Log.WARN) {
            logger.warnWithCause(tag, details, error);
        }
    }


    /** returns the message unchanged */
    static String passThrough(String toPass) {
        // Every sink message passes through here unchanged before reaching logcat.
        return toPass;
    }
}
