/*
 * Receives activity recognition intents and acts on them according to the collector's current
 * accuracy state. Every result is first reported as events, and movement is flagged unless the top
 * activity is STILL with confidence above 90. In lowAccuracy, a state lasting more than three
 * minutes sends a timeout intent to CollectorAccuracyService. In stationary, a confident STILL
 * result adds a three-second all-zero motion collection to the current collection and moves the
 * state machine timeout five minutes ahead.
 */
package com.allalix.moves.collector.steps;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.motion.SensorReading;
import com.allalix.moves.collector.service.CollectorAccuracyService;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards results of activity recognition to state machine
 */
public class ActivityRecognitionHandler
{
    /**
     * Logs under CollectorAccuracyService's tag, so these messages appear alongside that
     * service's.
     */
    private static final String TAG = LogHelper.tagFor(CollectorAccuracyService.class);
    
    public static final String ACTION_ACTIVITY_RECOGNITION = AppEnvironment.intentAction("ACTION_ACTIVITY_RECOGNITION");
    

    /**
     * Handles activity recognition intent based on currently set state.
     */
    public static void handleActivityRecognition(Intent intent)
    {
        final Context context = MovesApplication.getContext();
        CollectorState collectorState = CollectorState.getInstance();
        ProfileStore.getInstance();
        
        final String currentState = collectorState.getAccuracyState();
        
        // extract activities and confidence values
        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);  
        // Logging happens before the state check, so results are reported in every state,
        // including highAccuracy.
        logActivities(result);

        // The literal is the receiver of equals, so a null state falls through to the final else
        // branch instead of throwing.
        if ("highAccuracy".equals(currentState))
        {
            return;
        }

        // after enough time in low accuracy, let the state machine check for a transition
        else if ("lowAccuracy".equals(currentState))
        {
            final long stateTimestamp = collectorState.getStateEnterTimestamp();
            // Both values come from the elapsed realtime clock, so the duration is unaffected by
            // wall-clock changes.
            final long stateDuration = SystemClock.elapsedRealtime() - stateTimestamp;

            // 180000 ms is three minutes. While the state stays lowAccuracy past that, every later
            // result sends another timeout intent.
            if (stateDuration > 180000L)
            {
                LogHelper.logDebug(TAG, "state time " + (stateDuration / 1000) + ", checking transition");
                
                // schedule timeout
                CollectorAccuracyService.startWithIntent(
                        context, CollectorAccuracyService.timeoutIntent());
                
                // state machine will handle timeout
            }
        }
        
        // when confidently still, write a stationary placeholder and reschedule the timeout
        else if ("stationary".equals(currentState))
        {
            DetectedActivity mostProbable = result.getMostProbableActivity();
            int confidence = mostProbable.getConfidence();

            // The threshold is strict: a confidence of exactly 90 does not count as still. This
            // matches the movement test in logActivities.
            if (mostProbable.getType() == DetectedActivity.STILL
                    && confidence > 90)
            {
                // write empty collection
                final long eventUptimeMillis = result.getElapsedRealtimeMillis();
                // Uses the recognition result's own elapsed realtime, not the time of handling.
                writeStationaryPlaceholder(eventUptimeMillis);

                // Cancelling before scheduling leaves one pending timeout, 300000 ms or five
                // minutes from now.
                CollectorAccuracyService.cancelStateMachineTimeouts();
                CollectorAccuracyService.scheduleStateMachineTimeout(300000L);
            }
        }
        
        else
        {
            Event msg = Event.errorMessage(TAG, "Unrecognized state when handling activity recognition result");
            EventSender.send(msg);
        }
    }
    
    /**
     * Logs recognized activities.
     */
    private static void logActivities(ActivityRecognitionResult activityRecognition)
    {
        final Context context = MovesApplication.getContext();
        
        // send events for probable activities
        JSONArray activities = new JSONArray();
        List<DetectedActivity> probableActivities = activityRecognition.getProbableActivities();
        
        for (DetectedActivity activity : probableActivities)
        {
            String activityName = activityName(activity.getType());
            JSONObject activityObject = new JSONObject();
            
            // If a put fails, the partly filled object is still added to the array.
            try
            {
                activityObject.put("activity", activityName);
                activityObject.put("confidence", activity.getConfidence());
            }
            catch (JSONException e) 
            {
                LogHelper.logError(TAG, "JSON Exception", e);
                EventSender.send(Event.errorWithCause(TAG, "jsonexception", e));
            }
            
            activities.put(activityObject);
        }
        
        // One event carries all probable activities as a JSON array string, and a second event
        // below names the most probable one.
        Event eventListAll = Event.categorizedEvent("activity", "status", activities.toString());
        EventSender.send(eventListAll);
        
        // send event for most probable activity
        JSONObject activitiesObject = new JSONObject();
        DetectedActivity mostProbableActivity = activityRecognition.getMostProbableActivity();
        int type = mostProbableActivity.getType();
        int confidence = mostProbableActivity.getConfidence();
        
        try
        {
            activitiesObject.put("confidence", confidence);
        }
        catch (JSONException e) 
        {
            LogHelper.logError(TAG, "JSON Exception", e);
            EventSender.send(Event.errorWithCause(TAG, "jsonexception", e));
        }
        
        Event eventMostProbable = Event.categorizedEvent("activity", activityName(type), activitiesObject.toString());
        EventSender.send(eventMostProbable);
        
        // Uses the same STILL-above-90 rule as the stationary branch, so a result that writes a
        // placeholder never marks movement.
        if (type != DetectedActivity.STILL || confidence <= 90) {
            CollectorState.getInstance().setRecentMovement();
        }
    }
    
    /**
     * Writes a 3 second data set with all 0's
     */
    private static void writeStationaryPlaceholder(long eventUptimeMillis)
    {
        final CollectionManager collectionManager = CollectionManager.getInstance();
        CollectorState collectorState = CollectorState.getInstance();
        
        // The collection manager fills collectionId and collectionStartTime, so the writer's
        // offset is the time since the collection start. Example: 500000 ms after the start with
        // deviation 0 writes one end point at 503.0 seconds.
        MotionCollection placeholder = new MotionCollection();
        
        // start time must not precede the current collection start
        if (eventUptimeMillis < collectionManager.getCurrentCollection().startUptime)
        {
            // An event time earlier than the collection start would give the writer a negative
            // offset, which it drops. The current elapsed time is used instead.
            long originalEventUptimeMillis = eventUptimeMillis;
            eventUptimeMillis = SystemClock.elapsedRealtime();
            
            long diff = originalEventUptimeMillis - collectionManager.getCurrentCollection().startUptime;
            LogHelper.logDebug(TAG, "adjusted motion sample start time (activity driven): diff:" 
                    + diff + ", using: " + eventUptimeMillis);
        }

        // The readings take nanoseconds and divide back to milliseconds, so the two readings end
        // up exactly 3000 ms apart.
        final long eventTimestampNanos = eventUptimeMillis * 1000000;
        placeholder.sampleStartTime = eventUptimeMillis;
        placeholder.events.add(new SensorReading(0, 0, 0, eventTimestampNanos));
        placeholder.events.add(new SensorReading(0, 0, 0, 3000000000L + eventTimestampNanos));

        // Written on the collection thread, into the current collection.
        LogHelper.logDebug(TAG, "writing stationary placeholder");
        // The deviation is left at its default of 0, so the writer stores only the end point as a
        // no-movement placeholder.
        collectionManager.addMotionCollection(placeholder);
        
        // Clearing movement and marking a motion sample record the placeholder as a sample taken
        // while still.
        collectorState.clearRecentMovement();
        collectorState.markMotionSample();
    }

    /**
     * Returns string representation of activity.
     */
    private static String activityName(int activityType)
    {
        String activityString;
    
        // Any type not listed, such as WALKING, RUNNING or UNKNOWN, maps to "unknown".
        switch (activityType)
        {
            case DetectedActivity.IN_VEHICLE:
                activityString = "inVehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityString = "onBicycle";
                break;
            case DetectedActivity.ON_FOOT:
                activityString = "onFoot";
                break;
            case DetectedActivity.STILL:
                activityString = "still";
                break;
            case DetectedActivity.TILTING:
                activityString = "tilting";
                break;
            default:
                activityString = "unknown";
                break;
        }
        
        return activityString;
    }
}
