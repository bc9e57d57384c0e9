package com.allalix.moves.log;

import android.os.SystemClock;

import java.util.UUID;

/**
 * Essentially a stopwatch for performance monitoring of a particular event on the client.
 */
public class TimingSession {

    /** session identifier */
    private final String sessionId;

    /** name of the event for the timer */
    private final String name;

    /** time of initialization */
    private final long startTime;

    /** ordered */
    private final StringBuilder path;

    /**
     * Start the timer now.
     * @param name of the timing
     */
    public TimingSession(String name) {
        // Each session gets its own random id, which groups its events.
        this.sessionId = UUID.randomUUID().toString();
        // uptimeMillis stops during deep sleep, so elapsed time excludes time the device slept.
        this.startTime = SystemClock.uptimeMillis();
        this.name = name;
        // The path starts with the name. Name "Main" with steps "a" then "b" gives "Main.a.b".
        path = new StringBuilder(this.name);
    }

    /**
     * Gets the session identifier
     * @return grouping id for events
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the elapsed time since the start of the timed session with ms resolution.
     * @return ms timing
     */
    public long elapsedMillis() {
        return SystemClock.uptimeMillis() -  startTime;
    }

    /**
     * Appends an operation to this session's derived log path.
     * @param step one
     */
    public void appendStep(String step) {
        path.append(".").append(step);
    }

    /**
     * Returns the accumulated string version of the path.
     * @return exported path
     */
    public String getPath() {
        return path.toString();
    }
}
