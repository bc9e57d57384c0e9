/*
 * Holds one GPS track point: a position, its horizontal accuracy, and a timestamp parsed from an
 * ISO string when it is built.
 */
package com.allalix.moves.ui.model;

import com.google.android.gms.maps.model.LatLng;
import com.allalix.moves.util.DateHelper;

import java.util.Date;

public class TrackPointModel {
    public LatLng coordinate;
    public double horizontalAccuracy;
    public Date time;
    
    public TrackPointModel(LatLng coord, double hAcc, String dateStr) {
        coordinate = coord;
        horizontalAccuracy = hAcc;
        time = DateHelper.parseIso(dateStr);
    }
}
