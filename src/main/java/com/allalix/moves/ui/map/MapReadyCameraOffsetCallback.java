/*
 * Once the map is ready, records the current camera position on MapActivity, then pans the camera
 * so that target appears at screen pixel (targetX, targetY).
 */
package com.allalix.moves.ui.map;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

class MapReadyCameraOffsetCallback implements OnMapReadyCallback {
    final MapActivity mapActivity;
    final LatLng target;
    final int targetX;
    final int targetY;

    MapReadyCameraOffsetCallback(MapActivity mapActivity, LatLng target, int targetX, int targetY) {
        this.mapActivity = mapActivity;
        this.target = target;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Saved before the animation starts, so it holds the position from before this pan.
        mapActivity.cameraPosition = googleMap.getCameraPosition();

        Projection projection = googleMap.getProjection();
        Point targetPoint = projection.toScreenLocation(target);
        // Example: target drawn at (300, 800) but wanted at (300, 500) gives a delta of (0, −300).
        // Moving the camera centre from (540, 960) to (540, 1260) then shifts every point up by
        // 300 px.
        int deltaX = targetX - targetPoint.x;
        int deltaY = targetY - targetPoint.y;

        Point center = projection.toScreenLocation(googleMap.getCameraPosition().target);
        center.x = center.x - deltaX;
        center.y = center.y - deltaY;

        LatLng newCameraTarget = projection.fromScreenLocation(center);
        // The pan animates over 640 ms, with no completion callback.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(newCameraTarget), 640, null);
    }
}
