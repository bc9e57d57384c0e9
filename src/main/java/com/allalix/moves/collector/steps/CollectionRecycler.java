/*
 * Schedules a repeating wake-up alarm that asks CollectionManager to recycle the current
 * collection, and cancels it again. The alarm broadcasts to CollectorService.AlarmReceiver. Each
 * handled recycle intent passes its max-age extra to recycleCollection. It then sends a location
 * status event with GPS, network provider and Wi-Fi states. Scheduling and cancelling build the
 * same PendingIntent, so cancel finds the alarm that scheduleRecycle set.
 */
package com.allalix.moves.collector.steps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.Intents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates new collection objects on a scheduled basis
 * for uploading older sets.
 */
public class CollectionRecycler
{
    private static final String TAG = LogHelper.tagFor(CollectionRecycler.class);
    
    public static final String ACTION_RECYCLE_COLLECTION = AppEnvironment.intentAction("ACTION_RECYCLE_COLLECTION");
    
    public static final String EXTRA_MAX_AGE = AppEnvironment.extraKey("EXTRA_MAX_AGE");
    

    /**
     * Adds a pending alarm intent for scheduled collection recycle.
     */
    public static void scheduleRecycle()
    {
        LogHelper.logDebug(TAG, "scheduling collection recycle");
        
        // create pending intent and add alarm
        AlarmManager alarmManager = MovesApplication.getAlarmManager();
        PendingIntent pendingIntent = createRecyclePendingIntent();
        // 2700000 ms is 45 minutes, so the first recycle fires 45 minutes from now and then every
        // 45 minutes. This uses elapsed realtime, which keeps counting during sleep, and wakes the
        // device.
        long initialTime = SystemClock.elapsedRealtime() + 2700000L;
        long interval = 2700000L;
        
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                initialTime,
                interval,
                pendingIntent);
    }
    
    public static void cancelRecycle()
    {
        LogHelper.logDebug(TAG, "canceling collection recycle");
        
        // cancel alarm with matching pending intent
        AlarmManager alarmManager = MovesApplication.getAlarmManager();
        PendingIntent pendingIntent = createRecyclePendingIntent();
        // The match works because the intent has the same action, component and request code 1;
        // extras do not count in PendingIntent matching.
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Recycles current collection.
     */
    public static void handleRecycle(Intent intent)
    {
        LogHelper.logDebug(TAG, "handleCollectionRecycle: " + Intents.describeIntent(intent));
        
        // An intent without the extra gives -1. The scheduled alarm carries 0.
        int maxAge = intent.getIntExtra(EXTRA_MAX_AGE, -1);

        CollectionManager.getInstance().recycleCollection(maxAge);
        
        // The status is sent after the recycle, describing provider state at that moment.
        logStatus();
    }
    
    private static void logStatus() 
    {
        LocationManager locationManager = MovesApplication.getLocationManager();
        JSONObject status = new JSONObject();
        
        try 
        {
            status.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            status.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            status.put("wifi", MovesApplication.getWifiManager().isWifiEnabled());
        }
        catch (JSONException e)
        {
            // On a JSON error the event is still sent with whichever fields were put before the
            // failure.
            LogHelper.logError(TAG, "JSON error", e);
        }

        Event event = Event.locationEvent("status", status.toString());
        EventSender.send(event);
    }
    
    // creates intent used for alarm trigger, supports extra for max collection age
    public static Intent createRecycleIntent(int maxCollectionAge)
    {
        final Context context = MovesApplication.getContext();
        return new Intent(ACTION_RECYCLE_COLLECTION, null, context, CollectorService.AlarmReceiver.class)
                .putExtra(EXTRA_MAX_AGE, maxCollectionAge);
    }
    
    private static PendingIntent createRecyclePendingIntent()
    {
        final Context context = MovesApplication.getContext();
        // With flags 0, an existing matching PendingIntent is returned unchanged, keeping its
        // original extras.
        return PendingIntent.getBroadcast(context, 1, createRecycleIntent(0), 0);
    }
}
