/*
 * Moves the splitter to a tapped spot on the route. Taps within 300 meters of the geodesic route
 * path snap to the nearest route point, which is converted to a distance along the route. That
 * distance is then applied to the marker and the seek bar.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

class SplitterMapClickListener implements GoogleMap.OnMapClickListener {
    final MapActivity activity;

    SplitterMapClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapClick(LatLng pos) {
        if (PolyUtil.isLocationOnPath(pos, this.activity.mRoutePoints, true, 300)) {
            final LatLng nearestPoint = this.activity.nearestPointOnRoute(pos);
            if (nearestPoint != null) {
                final double distance = this.activity.latLngToRouteDistance(nearestPoint);
                this.activity.updateSplitterMarker(distance);
                this.activity.mSplitterMarker.showInfoWindow();
                // The distance is truncated to int for the seek bar. The call reports fromUser
                // false, so the seek bar listener does not move the marker again.
                this.activity.mSplitterSeekBar.setProgress((int) distance);
            }
        }
    }
}
