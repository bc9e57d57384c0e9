/*
 * Puts the tracker to sleep and wakes it again: entering registers a significant motion trigger
 * and a geofence around the given location, and leaving cancels both. Both methods are
 * synchronized on the class, so enter and leave never interleave while they replace or read the
 * shared static listener and geofence manager.
 */
package com.allalix.moves.collector.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.os.Build;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;

import static com.allalix.moves.log.Event.errorMessage;
import static com.allalix.moves.log.Event.trackerEvent;
import static com.allalix.moves.log.EventSender.send;

/**
 * Controls the battery saving mode of moves. While in battery saving mode,
 * a geofence around the last location and a significant motion trigger
 * are used to wake up again.
 * 
 */
public class BatterySaver {
	static final String logTag = LogHelper.tagFor(BatterySaver.class);
	/**
	 * Listener from the last entry, kept so that leaving can cancel the same trigger request it
	 * registered.
	 */
	private static TriggerEventListener triggerListener;
	/**
	 * Created on first entry and reused after that; each later entry stops the previous geofence
	 * before it starts a new one.
	 */
	private static GeofenceManager geofenceManager;

	/**
	 * Significant motion trigger sensors need API 18, and a device without that sensor cannot use
	 * this mode.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= 18 && MovesApplication.getSignificantMotionSensor() != null;
	}

	public static synchronized void enterBatterySavingMode(Location location) {
		Context ctx = MovesApplication.getContext();

		// When unsupported or without a location, nothing is registered and the device gets no
		// wake source, so the error is reported instead.
		if (!isSupported()) {
			LogHelper.logDebug(logTag, "battery saving mode is not available on the device");
			send(errorMessage("error", "entering battery saving mode without significant sensor"));
			return;
		}
		if (location == null) {
			LogHelper.logDebug(logTag, "location is not available when starting battery saving mode");
			send(errorMessage("error", "location is not available when starting battery saving mode"));
			return;
		}
		LogHelper.logDebug(logTag, "entering battery saving mode");
		send(trackerEvent("sleep", location.toString()));

		if (Build.VERSION.SDK_INT >= 18) {
			Sensor significantMotionSensor = MovesApplication.getSignificantMotionSensor();
			if (significantMotionSensor != null) {
				triggerListener = new SignificantMotionListener(ctx);
				MovesApplication.getSensorManager().requestTriggerSensor(triggerListener, significantMotionSensor);
			}
		}
		if (geofenceManager == null) {
			geofenceManager = new GeofenceManager();
		} else {
			geofenceManager.stopGeofence();
		}
		geofenceManager.startGeofence(location);
	}

	public static synchronized void leaveBatterySavingMode() {
		LogHelper.logDebug(logTag, "leaving battery saving mode");
		send(trackerEvent("wakeup", null));
		// Only cancels when a trigger was requested; the sensor is looked up again because only
		// the listener was stored.
		if (Build.VERSION.SDK_INT >= 18 && triggerListener != null) {
			SensorManager manager = MovesApplication.getSensorManager();
			Sensor significantMotionSensor = MovesApplication.getSignificantMotionSensor();
			manager.cancelTriggerSensor(triggerListener, significantMotionSensor);
		}
		if (geofenceManager != null) {
			geofenceManager.stopGeofence();
		}
	}
	
}
