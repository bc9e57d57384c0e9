/*
 * Action queued by InfoFragmentMarkerClickHandler; once the info label finishes hiding, it passes
 * the tapped marker to MapActivity.onMarkerSelected.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.model.Marker;

class MarkerSelectAction implements PanelAction {
    final InfoFragmentMarkerClickHandler handler;
    final Marker marker;

    MarkerSelectAction(InfoFragmentMarkerClickHandler handler, Marker marker) {
        this.handler = handler;
        this.marker = marker;
    }

    @Override
    public void perform() {
        handler.activity.onMarkerSelected(marker);
    }
}
