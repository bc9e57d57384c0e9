package com.allalix.moves.log;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.BatterySaver;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.JsonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Property all event logging should reference for standardized json format.
 */
public final class Event implements Parcelable {

    /* logging */
    private static final String logTag = LogHelper.tagFor(Event.class);

    /** canonical creator instance */
    public static final Parcelable.Creator<Event> CREATOR = new EventCreator();

    /** mandatory timestamp (epoch seconds) the event was created */
    @SerializedName("timestamp")
    public long timestamp;

    /**
     * Category of event, e.g. other, state, usage, service, trace, network.
     */
    @SerializedName("category")
    public String category;

    /** more specifics on the category step */
    @SerializedName("event")
    public String event;

    /**
     * Event details, usually stringified json.
     */
    @SerializedName("details")
    public String details;

    /**
     * Encoded session identifier for events that are logically tied to each other
     */
    @SerializedName("sid")
    public String sid;

    /**
     * Construct from device timestamp.
     * @param utcTimeMillis in utc time
     */
    public Event(long utcTimeMillis, String category, String event, String details) {
        // Stored in whole epoch seconds with the millisecond part truncated, so 12,999 ms becomes
        // 12.
        this.timestamp = (utcTimeMillis/1000L);
        this.category = category;
        this.event = event;
        this.details = details;
    }

    /** parceled */
    Event(Parcel in) {
        // The read order must match writeToParcel exactly: category, event, timestamp, sid,
        // details.
        this.category = in.readString();
        this.event = in.readString();
        this.timestamp = in.readLong();
        this.sid = in.readString();
        this.details = in.readString();
    }

    /**
     * No special contents.
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Store this instance to a {@link Parcel}.
     *
     * @param dest the destination parcel
     * @param flags flags to control the write operation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. A mismatch shifts every field after
        // it.
        dest.writeString(category);
        dest.writeString(event);
        dest.writeLong(timestamp);
        dest.writeString(sid);
        dest.writeString(details);
    }

    /**
     * Sets the session identifier if available for the passed instance.
     * @param session context (can be null)
     */
    public Event withSession(@Nullable TimingSession session) {
        // A null session leaves sid unchanged, which is null for a fresh event.
        if (session != null) {
            sid = session.getSessionId();
        }

        return this;
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event now() {
        // Every field except the timestamp starts null, and the factories fill them in.
        return new Event(System.currentTimeMillis(), null, null, null);
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event categorized(String category, String event, String details) {
        Event created = Event.now();
        created.category = category;
        created.event = event;
        created.details = details;
        return created;
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event categorizedEvent(String category, String event, String details) {
        Event created = Event.now();
        created.category = category;
        created.event = event;
        created.details = details;
        return created;
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event stateEvent(String event, String detailsJson) {
        return new Event(System.currentTimeMillis(), "state", event, detailsJson);
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event otherEvent(String event, String detailsJson) {
        Event created = Event.now();
        created.category = "other";
        created.event = event;
        created.details = detailsJson;
        return created;
    }

    public static Event appsEvent(String event, String detailsJson) {
        return Event.categorized("apps", event, detailsJson);
    }

    public static Event authExit(String details) {
        return Event.appsEvent("auth.exit", details);
    }

    public static Event stepsDetail(String detailsJson) {
        return Event.otherEvent("steps", detailsJson);
    }

    public static Event deviceReport() {

        Context context = MovesApplication.getContext();
        JSONObject report = new JSONObject();

		// Any JSON failure is logged, and the report is still sent with whatever keys were added
		// before it.
		try {
			report.put("appInfo", AppInfo.getVersionLabel(context));
			// Produces the release name followed by the API level, e.g. "10 (29)".
			report.put("osVersion", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
			report.put("accelerometer", MovesApplication.getAccelerometer() != null);
			report.put("stepCounter", MovesApplication.getStepSensor() != null);
			report.put("stepDetector", MovesApplication.getStepDetector() != null);

			report.put("significantMotionSensor",
					MovesApplication.getSignificantMotionSensor() == null ? false : true);

            report.put("batterySavingModeAvailable", BatterySaver.isSupported());
            report.put("batterySavingModeEnabled",
                    ProfileStore.getInstance().isBatterySavingEnabled());
		} catch (JSONException e) {
            LogHelper.logErrorMessage(logTag, "Cannot log device report.");
        }

		return Event.otherEvent("report", report.toString());
	}

	public static Event collectorStart(Context context) {
        JSONObject start = new JSONObject();

        try {
            start.put("appInfo", AppInfo.getVersionLabel(context));
			start.put("osVersion", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            // Time since boot in whole seconds, so 93,500 ms gives 93.
            start.put("uptime", SystemClock.elapsedRealtime()/1000L);


        }
        catch (JSONException e) {
            LogHelper.logErrorMessage(logTag, "Cannot construct JSON for collector start.");
        }

        // Sent under the usage category with the event name "start".
        return Event.usage("start", start.toString());
	}

	/**
     * Captures the state of the background service stopping.
     */
	public static Event backgroundStop() {
        // Details stay null for this event.
        return new Event(System.currentTimeMillis(), "background", "stop", null);
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event errorMessage(String category, String message) {
        // Same as errorWithCause with no cause, so details hold only the message.
        return errorWithCause(category, message, null);
    }

    /**
     * Creates an error event with an exception cause.
     *
     * @param category the category
     * @param message message
     * @param error any exception
     * @return the event
     */
    public static Event errorWithCause(String category, String message, Throwable error) {
        Event e = Event.now();
        e.category = category;
        e.event = "error";

        StringBuilder b = new StringBuilder();
        // Details read "message: <text>", plus ", cause: " and the full stack trace when a cause
        // is given. A null message prints as "message: null".
        b.append("message: ").append(message);

        if (error != null) {
            try {
                StringWriter x = new StringWriter();
                error.printStackTrace(new PrintWriter(x));
                x.close();
                b.append(", cause: ").append(x.toString());
            }
            catch (Exception any) {
                // If formatting the trace fails, the failure is logged and the event keeps only
                // the message.
                LogHelper.logError(logTag, "error formatting stack trace", any);
            }
        }

        e.details = b.toString();
        return e;
    }

    /**
     * Create an event with the current timestamps.
     * @return event
     */
    public static Event serviceError(String message, Throwable error) {
        return errorWithCause("service", message, error);
    }

    /**
     * usage reporting
     * @param event for the step
     * @param detailsJson with the specifics
     */
    public static Event usage(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "usage";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event serviceStatus(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "service";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event storageEvent(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "storage";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event submitEvent(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "submit";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event traceEvent(String event, String info) {
        Event e = Event.now();
        e.category = "trace";
        e.event = event;
        JSONObject details = new JSONObject();

        // A null info removes the key, leaving the details as an empty object {}.
        try { details.put("info", info); }
        catch (JSONException e1) {
            LogHelper.logErrorMessage(logTag, "Cannot construct JSON for trace.");
        }

        e.details = details.toString();
        return e;
    }

    public static Event traceMetrics(String event, Map<String, Double> metricMap) {
        Event e = Event.now();
        e.category = "trace";
        e.event = event;
        JSONObject details = new JSONObject();

        try {
            // Each value is stored as its string form, so 1.5 becomes "1.5". A null value throws
            // NullPointerException.
            for(Map.Entry<String, Double> one : metricMap.entrySet()) {
                details.put(one.getKey(), one.getValue().toString());
            }
        }
        catch (JSONException e1) {
            LogHelper.logErrorMessage(logTag, "Cannot construct JSON for trace.");
        }

        e.details = details.toString();
        return e;
    }

    public static Event motionEvent(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "motion";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event locationEvent(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "location";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event batteryEvent(String event, String detailsJson) {
        Event e = Event.now();
        e.category = "battery";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    public static Event networkEvent(String event, String id, String detailedId) {
        Event e = Event.now();
        e.category = "network";
        e.event = event;

        // Without an id, details stay null. detailedId is added only alongside an id.
        if (id != null) {
            try {
                JSONObject details = new JSONObject();
                details.put("id", id);

                if (detailedId != null) {
                    details.put("detailedId", detailedId);
                }

                e.details = details.toString();
            }
            catch (JSONException jo) {
                LogHelper.logError(logTag, "Cannot create network details object", jo);
            }
        }

        return e;
    }

    public static Event stepsStartStop(boolean start) {
        Event e = now();
        e.category = "steps";
        // No details are set. The event name alone tells start from stop.
        e.event = start ? "start" : "stop";
        return e;
    }

    public static Event trackerEvent(String event, String detailsJson) {
        Event e = now();
        e.category = "tracker";
        e.event = event;
        e.details = detailsJson;
        return e;
    }

    /**
     * Step progress in an activity for funnel tracking
     * @param event name
     * @param path in the activity
     * @return event
     */
    public static Event funnelEvent(String event, String path) {
        Event e = now();
        e.category = "funnel";
        e.event = event;
        HashMap<String, String> payload = new HashMap<>();
        // Details take the form {"funnel": path}.
        payload.put("funnel", path);
        e.details = new JSONObject(payload).toString();
        return e;
    }

    /**
     * Timing based feedback for an event, can represent the start or the stop, and need to be
     * correctly tied together in the details.
     * @param event start or stop
     * @param details of the timing
     * @return event
     */
    public static Event timeSpentEvent(String event, String details) {
        Event e = now();
        e.category = "timespent";
        e.event = event;
        e.details = details;
        return e;
    }

    /**
     * Converts to a json blob for storage or transport.
     * @return stringified
     */
    public String toJson() {
        // Gson writes the @SerializedName keys, so renaming a field does not change the JSON.
        return JsonUtils.gson.toJson(this);
    }

    /**
     * String version
     * @return readable form
     */
    @Override public String toString() {
        // Readable form only, not JSON: strings are single-quoted and details are inlined raw.
        return "{" +
                "timestamp:" + timestamp +
                ", category: '" + category + "'" +
                ", name: '" + event + "'" +
                ", details: " + details +
                '}';
    }


}
