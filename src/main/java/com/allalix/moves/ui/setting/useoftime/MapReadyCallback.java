/*
 * Once the map is ready, centres it on the place location at a fixed street-level zoom and adds
 * the marker that the detail activity builds for its current place.
 */
package com.allalix.moves.ui.setting.useoftime;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

class MapReadyCallback implements OnMapReadyCallback {
    final UseOfTimePlaceDetailActivity activity;
    final LatLng location;

    MapReadyCallback(UseOfTimePlaceDetailActivity activity, LatLng location){
        this.activity = activity;
        this.location = location;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Init the map
        float zoomLevel = 17.0f;
        // newLatLngZoom centres and zooms in one update, and moveCamera applies it at once,
        // without animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoomLevel);
        map.moveCamera(cameraUpdate);

        // The marker position comes from activity.place, while location was built from that same
        // place in the activity's onResume.
        MarkerOptions markerOptions = activity.createMarkerOptions(activity.place);
        map.addMarker(markerOptions);
    }
}
