/*
 * Switches fused location updates between three priority profiles and stores each delivered
 * location in the current collection. Each start method also schedules motion sampling and builds
 * a LocationRequest. It then hands the request to a single shared LocationClient, which stops its
 * previous updates before requesting new ones. Incoming intents are unpacked in handleLocation,
 * which caches the location and rejects ones older than the collection start. Locations accurate
 * to 20 m or better mark an accurate location in CollectorState.
 */
package com.allalix.moves.collector.steps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.collector.service.CollectorAccuracyService;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

public class LocationUpdater
{
    static final boolean DEBUG = AppFlags.debugMode;
    static final String TAG = LogHelper.tagFor(CollectorAccuracyService.class); 
    
    /**
     * Public and static, so its intervals can be replaced for every later start call.
     */
    public static LocationPolicy policy = new LocationPolicy(1000, 10000, 180000);
    
    /**
     * Location intent as triggered from location system service
     */
    public static final String ACTION_LOCATION_CHANGED = 
            AppEnvironment.intentAction("ACTION_LOCATION_CHANGED");

    // cache of last location, may be used for anything but needs to be null-checked
    private static Location lastLocation;    
    /**
     * Created on first start and reused afterwards. Start and stop are synchronized on the class
     * to keep its stop and connect steps in order.
     */
    private static LocationClient scheduler;
    
    
    // high priority scheduling settings for location request
    public static void startHighAccuracyUpdates()
    {
        // High accuracy samples motion every 30000 ms. It uses minInterval for both interval and
        // fastest interval, and the request expires after 30000 ms.
        MotionSamplingScheduler.scheduleMotionSampling(30000L);
        
        startLocationUpdates(MovesApplication.getContext(), 
                createLocationRequest(
                        LocationRequest.PRIORITY_HIGH_ACCURACY, 
                        policy.minInterval,
                        policy.minInterval,
                        0, 
                        30000L));
    }
    
    public static void startBalancedUpdates()
    {
        // Balanced mode polls at balancedInterval, but may accept updates as often as minInterval,
        // and also expires after 30000 ms.
        MotionSamplingScheduler.scheduleMotionSampling(30000L);
        
        startLocationUpdates(MovesApplication.getContext(), 
                createLocationRequest(
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 
                        policy.balancedInterval,
                        policy.minInterval, 
                        0, 
                        30000L));
    }
    
    public static void startNoPowerUpdates()
    {
        // No-power mode samples motion every 60000 ms. Its fastest interval is three times
        // minInterval, and the expiry of 0 means no expiration is set.
        MotionSamplingScheduler.scheduleMotionSampling(60000L);
        
        startLocationUpdates(MovesApplication.getContext(), 
                createLocationRequest(
                        LocationRequest.PRIORITY_NO_POWER, 
                        policy.passiveInterval,
                        policy.minInterval * 3,
                        0, 
                        0));
    }
    
    public static synchronized void stopLocationUpdates()
    {
        LogHelper.logDebug(TAG, "Stopping location updates");
        
        // Stopping before any start only logs an error.
        if (scheduler == null) {
            LogHelper.logErrorMessage(TAG, "Location update scheduler is not initialized!");
        }
        else {
            scheduler.stopUpdates();
        }
    }

    public static Location getLastLocation()
    {
    	return lastLocation;
    }

    public static void handleLocation(Intent intent)
    {
        if (DEBUG) LogHelper.logDebug(TAG, "handle location: " + intent);
        
        // fall back to the fused location provider's extra key
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        
        if (location == null) {
            // Falls back to the extra key used by the fused location provider.
            location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        }
        
        if (location == null) {
            // Intents without a location are ignored and lastLocation stays unchanged.
            return;
        }
        
        // update last location
        lastLocation = location;
        
        final Context context = MovesApplication.getContext();
        final CollectionManager collectionManager = CollectionManager.getInstance();
        CollectorState collectorState = CollectorState.getInstance();
        
        // The last location is cached before this check, so even a rejected older location becomes
        // lastLocation. For example, a fix taken 1000 ms before the collection start gives -1000
        // and is not added.
        final long elapsedMillis = location.getTime() - collectionManager.getCurrentCollection().startTime;
        
        // ignore locations older than the current collection start time
        if (elapsedMillis < 0)
        {
            Event msg = Event.errorWithCause("location", 
                    "location timestamp in past, delta: " + elapsedMillis, null);
            EventSender.send(msg);
            
            LogHelper.logWarning(TAG, "location is older than collection start time, ignored, delta: "
                    + elapsedMillis);
        }
        else
        {
            // getAccuracy is in meters, so a fix with accuracy of 20 m or better marks the state.
            if (location.hasAccuracy() && location.getAccuracy() <= 20) {
                collectorState.markAccurateLocation();
            }
            
            // Locations get 10 in highAccuracy and 1000 in every other state.
            int samplingRate = "highAccuracy".equals(
                    collectorState.getAccuracyState()) ? 10 : 1000; 
            
            collectionManager.addLocation(
                    new LocationSample(location, samplingRate));
        }
    }
    

    /**
     * Creates a LocationRequest (for Google Play services) with given properties. Base location
     * is forwarded using a pending intent. It's triggered for each location update
     * 
     * @param priority     main priority flag, i.e {@link LocationRequest#PRIORITY_HIGH_ACCURACY} 
     * @param expireMillis duration of the request in milliseconds, ignored if not positive
     */
    private static LocationRequest createLocationRequest(
            int priority, long updateInterval, long fastestInterval, float minDisplacementMeters, long expireMillis)
    {
        LocationRequest request = LocationRequest.create()
                .setFastestInterval(fastestInterval)
                .setInterval(updateInterval)
                .setSmallestDisplacement(minDisplacementMeters)
                .setPriority(priority);
        
        // A zero or negative expiry leaves the request without an expiration duration.
        if (expireMillis > 0) {
            request.setExpirationDuration(expireMillis);
        }
        
        return request;
    }
    
    
    /**
     * Starts location updates using a new manager with the given request
     */
    private static synchronized void startLocationUpdates(Context context, LocationRequest request)
    {
        LogHelper.logDebug(TAG, "start location update with " + request.toString());
                
        if (scheduler == null) {
            scheduler = new LocationClient(context);
        }
        else {
            // Stopping disconnects the client, so the following connect triggers onConnected again
            // with the new request.
            scheduler.stopUpdates();
        }
        
        scheduler.requestUpdates(request);
    }
    
    public static Intent createLocationIntent(Context context)
    {
        // The intent has no data, so every call yields an equal intent for PendingIntent matching.
        return new Intent(ACTION_LOCATION_CHANGED, 
            null, context, CollectorService.class);
    }
    
    public static PendingIntent createLocationPendingIntent(Context context)
    {
        // Request code 1 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, which
        // lets stopUpdates remove what startUpdates registered.
        return PendingIntent.getService(
            context, 1, createLocationIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
