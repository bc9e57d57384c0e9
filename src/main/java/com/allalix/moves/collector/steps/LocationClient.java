/*
 * Wraps a GoogleApiClient for fused location updates that are delivered to CollectorService
 * through LocationUpdater's PendingIntent. requestUpdates stores the request and starts an
 * asynchronous connect. The onConnected callback then checks permission and registers the stored
 * request. stopUpdates removes updates if connected, then always disconnects and drops the
 * request. Callers must stop before requesting again, because connect does nothing on an already
 * connected client and onConnected would not fire.
 */
package com.allalix.moves.collector.steps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

/**
 * Localizes use of {@link GoogleApiClient}
 */
class LocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private Context context;
    private GoogleApiClient client;
    private LocationRequest request;
    
    
    public LocationClient(Context context)
    {
        // create google location service client
        this.context = context;
        // Building does not connect; the connection starts only in requestUpdates.
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }
    
    
    @Override
    public void onConnected(Bundle connectionHint)
    {
        LogHelper.logDebug(LocationUpdater.TAG, "google service connected");
        // Relies on requestUpdates having stored the request before calling connect.
        startUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspension is only reported; no reconnect or re-request happens here.
        Event event = Event.locationEvent("error", "location update suspended");
        EventSender.send(event);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        LogHelper.logErrorMessage(LocationUpdater.TAG, "Location client connection failed");
        
        Event event = Event.locationEvent("error",
                "connection failed, error code: " + connectionResult.getErrorCode());
        
        EventSender.send(event);
    }

    
    /**
     * Issues request for location updates using current client
     */
    public void requestUpdates(LocationRequest request)
    {
        this.request = request;
        // Returns at once; updates begin later in onConnected on success, or onConnectionFailed is
        // called.
        client.connect();
    }

    /**
     * Stops updates on client
     */
    public void stopUpdates()
    {
        // A connection still in progress is dropped with its request, so it cannot start updates
        // after this stop.
        if (!client.isConnected())
        {
            LogHelper.logErrorMessage(LocationUpdater.TAG, "client already disconnected before cancel");
            client.disconnect();
            request = null;
            return;
        } 
        
        try {
            if (LocationUpdater.DEBUG) LogHelper.logDebug(LocationUpdater.TAG, "Location client connected, stopping updates");
            // Removal matches the PendingIntent used when starting, which has the same intent and
            // request code 1.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    client, LocationUpdater.createLocationPendingIntent(context));
            
            if (LocationUpdater.DEBUG) {
                Event event = Event.locationEvent("stop", null);
                EventSender.send(event);
            }
        }
        catch (Exception e) {
            EventSender.logException(e);
            Event event = Event.errorWithCause("service", "unhandler error in manager service", e);
            EventSender.send(event);
        }
        
        // Disconnects and clears the request even when removal threw, leaving the client ready for
        // a fresh connect.
        client.disconnect();
        request = null;
    }
    
    
    /**
     * Callback for location services
     */
    private void startUpdates()
    {
        if (LocationUpdater.DEBUG) 
        {
            LogHelper.logDebug(LocationUpdater.TAG, "Location client connected, starting updates, " + 
                "priority " + request.getPriority() + " " +
                "interval " + request.getInterval() / 1000 + " " +
                "fastest " + request.getFastestInterval() + " " +
                "expire " + request.getExpirationTime() / 1000);
        }
        
        // runtime permission check is only available on API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // Without fine location permission on API 23 or later, no updates are requested and
            // nothing is reported.
            return;
        }

        
        try {
            // On API 19, any existing pending intent is cancelled first, so the call below creates
            // a fresh one.
            if (Build.VERSION.SDK_INT == 19) // KITKAT
            {
                // cancel any existing pending intent before requesting updates
                LocationUpdater.createLocationPendingIntent(context).cancel();
            }
            
            // Locations arrive as intents to CollectorService, which hands them to
            // LocationUpdater.handleLocation, not as a callback on this object.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    client, request, LocationUpdater.createLocationPendingIntent(context));
            
            if (LocationUpdater.DEBUG) { 
                Event event = Event.locationEvent("start",
                    "prio " + request.getPriority() + " " +
                    "interval " + request.getInterval() / 1000 + " " +
                    "fastest " + request.getFastestInterval() / 1000 + " " +
                    "duration " + request.getExpirationTime() / 1000);
                
                EventSender.send(event);
            }
        }
        catch (Exception e) {
            // Any failure is logged and sent as an error event, and the client stays connected
            // without updates.
            EventSender.logException(e);
            Event event = Event.errorWithCause("service", "unhandler error in manager service", e);
            EventSender.send(event);
        }
    }
}
