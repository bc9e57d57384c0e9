package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Delegates marker click events to the activity's override listener, or to its default method
 * {@code onMarkerSelected}.
 */
class MarkerClickHandler implements GoogleMap.OnMarkerClickListener {
    final MapReadyCallback callback;

    MarkerClickHandler(MapReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * The return value tells the map whether the click was consumed; the default handler always
     * returns false.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Delegate marker click event handling to either the current listener set or the default.
        return callback.activity.markerClickListener != null ? callback.activity.markerClickListener.onMarkerClick(marker) : callback.activity.onMarkerSelected(marker);
    }
}
