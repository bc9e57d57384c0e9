package com.allalix.moves.ui.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Animates the camera back to the activity's saved camera position and clears it.
 */
class CameraPositionRestorer implements OnMapReadyCallback {
    final MapActivity activity;

    CameraPositionRestorer(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A 640 ms animation with no completion callback; the saved position is cleared right
        // after, so it is restored only once.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(activity.cameraPosition), 640, null);
        activity.cameraPosition = null;
    }
}
