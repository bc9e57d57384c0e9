package com.allalix.moves.log;

import android.support.v4.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static tracker for timed events.
 */
public class TimingTracker {

    /**
     * session map
     */
    private static final Map<String, TimingSession> sessions =
            Collections.synchronizedMap(new ArrayMap<String, TimingSession>());

    /**
     * start of session tracking for a particular activity.
     */
    public static void startSession(String activity) {
        TimingSession newInstance = new TimingSession(activity);
        // A second start for the same name replaces the session, resetting its clock and path.
        sessions.put(activity, newInstance);
    }

    /**
     * Generic event for an activity.
     *
     * @param activity source
     * @param subject name
     */
    public static void sendEvent(String activity, Event subject) {
        // With no session for the name, the event goes out without a sid.
        EventSender.send(subject.withSession(sessions.get(activity)));
    }

    /**
     * Records a funnel step for an activity.
     *
     * @param activity source
     * @param event name
     * @param details step appended to the session path
     */
    public static void recordStep(String activity, String event, String details) {
        TimingSession session = sessions.get(activity);

        if (session != null) {
            // Steps accumulate only while a session exists. Without one, the funnel event still
            // goes out with a null path.
            session.appendStep(details);
        }

        // record progress
        EventSender.send(Event.funnelEvent(event, session == null ? null : session.getPath())
                .withSession(session));
    }

    /**
     * Begins the timer (as a stopwatch) for an activity.
     *
     * @param activity name
     */
    public static void startTimed(String activity) {
        // The fresh session is opened first, so the start event carries its new sid.
        startSession(activity);
        sendEvent(activity, Event.timeSpentEvent("start", activity));
    }

    /**
     * Ends the timer for an activity.
     *
     * @param activity name
     */
    public static void stopTimed(String activity) {
        try {
            JSONObject details = new JSONObject();
            // -1 when no session was started for this name.
            details.put("duration_ms", elapsedMs(activity));
            details.put("name", activity);
            sendEvent(activity, Event.timeSpentEvent("stop", details.toString()));
        }
        catch (JSONException e) {
            EventSender.logException(e);
        }
    }

    /**
     * Returns the elapsed number of milliseconds for an activity in a session.
     * @param activity name
     * @return elapsed ms, or -1 if there is no session
     */
    public static long elapsedMs(String activity) {
        TimingSession session = sessions.get(activity);
        return session == null ? -1L : session.elapsedMillis();

    }

}
