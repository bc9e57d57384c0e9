package com.allalix.moves.collector.model;

import android.location.Location;

import com.google.gson.JsonObject;

/**
 * One location fix of the current collection, stored by DataTable.insertLocations as a "LOC" item.
 */
public final class LocationSample {

    // DataTable and LocationUtils compare consecutive samples through this fix.
    public final Location location;

    // 10 in high accuracy and 1000 otherwise (LocationUpdater).
    private final int samplingRate;

    public LocationSample(Location location, int samplingRate) {
        this.location = location;
        this.samplingRate = samplingRate;
    }

    /**
     * Time is the fix's wall-clock time in ms; hacc is the accuracy radius in meters. Altitude,
     * speed and bearing are written only when the fix has them.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("time", location.getTime());
        json.addProperty("lat", location.getLatitude());
        json.addProperty("lon", location.getLongitude());
        if (location.hasAccuracy()) {
            json.addProperty("hacc", location.getAccuracy());
        }
        if (location.hasAltitude()) {
            json.addProperty("alt", location.getAltitude());
        }
        if (location.hasSpeed()) {
            json.addProperty("speed", location.getSpeed());
        }
        if (location.hasBearing()) {
            json.addProperty("bearing", location.getBearing());
        }
        json.addProperty("provider", location.getProvider());
        json.addProperty("rate", samplingRate);
        return json.toString();
    }
}
