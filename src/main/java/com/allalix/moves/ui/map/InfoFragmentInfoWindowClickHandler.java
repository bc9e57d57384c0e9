/*
 * Passes a map info-window click to MapActivity.onInfoWindowClicked, but only after the info label
 * has slid out. Clicks that arrive while a slide-out is already pending are dropped.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoFragmentInfoWindowClickHandler implements GoogleMap.OnInfoWindowClickListener {
    final MapInfoFragment infoFragment;
    final MapActivity activity;

    InfoFragmentInfoWindowClickHandler(MapInfoFragment infoFragment, MapActivity activity) {
        this.infoFragment = infoFragment;
        this.activity = activity;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // hideInfoLabel sets panelBusy, so a second click cannot start another slide-out or queue
        // a second action.
        if (!this.infoFragment.panelBusy) {
            infoFragment.hideInfoLabel(new InfoWindowClickAction(this, marker));
        }
    }
}
