/*
 * Fills PlaceModel and LocationModel instances from org.json objects. It reuses the instance
 * passed in when there is one and allocates a new one otherwise. place delegates to location for
 * the nested object when details are requested.
 */
package com.allalix.moves.ui.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectFactory {

    public static PlaceModel place(JSONObject from, PlaceModel place, boolean withDetails) throws JSONException {

        // A null source yields null even when an existing place was passed in.
        if (from == null) {
            place = null;
        } else {
            if (place == null) {
                place = new PlaceModel();
            }

            place.expired = from.optString("expired", null);
            // id and type are required; getLong and getString throw JSONException when they are
            // missing. By then expired may already have been written into a reused place.
            place.id = from.getLong("id");
            place.name = from.optString("name", null);
            place.type = from.getString("type");

            if (withDetails) {
                place.location = location(from.getJSONObject("location"), place.location);
                // When "extra" is absent, a reused place keeps its previous extra.
                if (from.has("extra")) {
                    place.extra  = from.getJSONObject("extra");
                }
            }
        }

        return place;
    }

    public static LocationModel location(JSONObject from, LocationModel location) throws JSONException {
        if (from == null) {
            location = null;
        } else {
            if (location == null) {
                location = new LocationModel();
            }

            // "lat" and "lon" are both required; if either is missing a JSONException is thrown.
            location.latitude = from.getDouble("lat");
            location.longitude = from.getDouble("lon");
        }
        return location;
    }
}
