/*
 * When the map is ready, moves again to the activity's current segmentIndex, read at callback
 * time; a negative index skips the move.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyRecenterCallback implements OnMapReadyCallback {
    final MapActivity activity;

    MapReadyRecenterCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (activity.segmentIndex >= 0) {
            activity.moveToSegment(activity.segmentIndex, true, false);
        }
    }
}
