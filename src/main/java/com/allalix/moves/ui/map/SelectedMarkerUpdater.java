package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Redraws the marker of the selected segment on the map.
 */
class SelectedMarkerUpdater implements OnMapReadyCallback {
    final MapActivity activity;

    SelectedMarkerUpdater(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // segmentIndex is read when the map is ready, not when the update was requested.
        activity.segmentMarkers.get(activity.segmentIndex).reattachToMap(map);
    }
}
