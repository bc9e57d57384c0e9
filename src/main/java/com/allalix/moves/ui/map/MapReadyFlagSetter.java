/*
 * When the map is ready, asks MapActivity to add the segment markers and then sets
 * activity.pendingMode to 1, so the mode changes only after the markers exist.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyFlagSetter implements OnMapReadyCallback {
    final MapActivity activity;

    MapReadyFlagSetter(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        activity.addSegmentMarkers(googleMap);
        activity.pendingMode = 1;
    }
}
