package com.allalix.moves.collector.model;

import com.google.gson.JsonObject;

import java.util.TimeZone;

/**
 * A change of the device time zone, stored by DataTable.insertTimeZones as a "TZ" item.
 */
public final class TimeZoneEvent {

    // wall-clock ms of the change
    private final long timeMillis;
    private final String zoneId;
    // offset from UTC in ms at timeMillis, daylight saving included
    private final int offsetMillis;

    public TimeZoneEvent(long timeMillis, TimeZone zone) {
        this.timeMillis = timeMillis;
        this.zoneId = zone.getID();
        this.offsetMillis = zone.getOffset(timeMillis);
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("time", timeMillis);
        json.addProperty("id", zoneId);
        json.addProperty("offset", offsetMillis);
        return json.toString();
    }
}
