package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Initialization step for the map activity, where the map is ready and it's safe to use it.
 */
class MapReadyCallback implements OnMapReadyCallback {
    final MapActivity activity;

    /**
     * Creates a maps ready callback with an enclosing activity reference.
     */
    MapReadyCallback(MapActivity activity) {
        this.activity = activity;
    }

    /**
     * The handlers read the activity's override fields at click time, so overrides set after this
     * point still take effect.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Bind the info window adapter and the click listeners to the map instance now
        // available.
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
        map.setOnInfoWindowClickListener(new InfoWindowClickHandler(this));
        map.setOnMarkerClickListener(new MarkerClickHandler(this));
    }

}
