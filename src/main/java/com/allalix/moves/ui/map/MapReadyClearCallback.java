/*
 * When the map becomes available, removes all markers, shapes and overlays from it by calling
 * GoogleMap.clear.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyClearCallback implements OnMapReadyCallback {
    final MapActivity activity;

    MapReadyClearCallback(MapActivity mapActivity) {
        this.activity = mapActivity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.clear();
    }
}
