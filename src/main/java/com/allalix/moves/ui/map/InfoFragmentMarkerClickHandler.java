/*
 * Passes a marker tap to MapActivity.onMarkerSelected once the info label has slid out, and
 * ignores taps while the panel is busy.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoFragmentMarkerClickHandler implements GoogleMap.OnMarkerClickListener {
    final MapInfoFragment infoFragment;
    final MapActivity activity;

    InfoFragmentMarkerClickHandler(MapInfoFragment infoFragment, MapActivity activity) {
        this.infoFragment = infoFragment;
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!this.infoFragment.panelBusy) {
            infoFragment.hideInfoLabel(new MarkerSelectAction(this, marker));
        }
        // Returning true consumes every tap, even an ignored one, so the map never runs its
        // default marker behaviour of moving the camera and opening the info window.
        return true;
    }
}
