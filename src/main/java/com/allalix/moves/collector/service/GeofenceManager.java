/*
 * Keeps a single exit geofence around the location where battery saving began, using the Google
 * Play services location client. startGeofence builds the request and starts an asynchronous
 * connect, and the geofence is only added once onConnected fires, so the request must be set
 * before connecting. stopGeofence removes the geofences tied to the accuracy service's exit
 * pending intent, disconnects and drops the request. Leaving the area fires that pending intent.
 */
package com.allalix.moves.collector.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

import static com.allalix.moves.log.Event.errorMessage;
import static com.allalix.moves.log.Event.errorWithCause;
import static com.allalix.moves.log.Event.locationEvent;
import static com.allalix.moves.log.EventSender.logException;
import static com.allalix.moves.log.EventSender.send;
import static com.allalix.moves.log.LogHelper.logDebug;
import static com.allalix.moves.log.LogHelper.logErrorMessage;

class GeofenceManager implements ConnectionCallbacks, OnConnectionFailedListener {
	/**
	 * Application context, so the client is not tied to a short-lived component.
	 */
	private Context context = MovesApplication.getContext();
    private GoogleApiClient googleApiClient;
    private GeofencingRequest geofencingRequest;
	
	public GeofenceManager() {
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	@Override
	public void onConnected(Bundle arg0) {
		logDebug(BatterySaver.logTag, "google service connected");
		addGeofences();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		// Only reported; nothing here adds the geofence again.
		send(locationEvent("error", "location update suspended"));
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		logErrorMessage(BatterySaver.logTag, "Location client connection failed");
		send(locationEvent("error",
				"connection failed, error code: " + connectionResult.getErrorCode()));
	}

	public void startGeofence(Location location) {
		if (location == null) {
			send(errorMessage("service", "Location not available for starting geofence"));
			return;
		}
		// A fixed request id means each new geofence replaces the previous one with the same id.
		// Expiration -1 means the fence never expires, and only leaving the 100 m circle triggers
		// it.
		Geofence geofence = new Geofence.Builder().setRequestId("batterySavingReference")
				.setExpirationDuration(-1)
				.setCircularRegion(location.getLatitude(), location.getLongitude(), 100) // radius in meters
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
		geofencingRequest = new GeofencingRequest.Builder().addGeofence(geofence).build();
		googleApiClient.connect();
	}

	public void stopGeofence() {
		// If the client is not connected, an error is logged and a connection still in progress is
		// dropped, so it cannot add the geofence after this stop.
		if (!googleApiClient.isConnected()) {
			LogHelper.logErrorMessage(BatterySaver.logTag, "client already disconnected before cancel");
			googleApiClient.disconnect();
			geofencingRequest = null;
		} else {
			try {
				LocationServices.GeofencingApi.removeGeofences(googleApiClient,
						CollectorAccuracyService.exitBatterySavingPendingIntent());
			} catch (Exception e) {
				logException(e);
				send(errorWithCause("service", "unhandler error in manager service", e));
			}
			googleApiClient.disconnect();
			geofencingRequest = null;
		}
	}

	private void addGeofences() {
	    // Without fine location permission on API 23 and up, the geofence is skipped silently, and
	    // only the significant motion trigger can end battery saving.
	    if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
		try {
		    // on API 19 the pending intent is cancelled before the geofence is added
		    if (Build.VERSION.SDK_INT == 19) {
		        CollectorAccuracyService.exitBatterySavingPendingIntent().cancel();
		    }
			// Uses the request built in startGeofence; removeGeofences in stopGeofence matches the
			// same pending intent.
			LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest,
					CollectorAccuracyService.exitBatterySavingPendingIntent());
		} catch (Exception e) {
			logException(e);
			send(errorWithCause("service", "Error when setting up geo fencing", e));
		}
	}
}
