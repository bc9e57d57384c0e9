/*
 * Action queued by InfoFragmentInfoWindowClickHandler; when the label's hide animation ends, it
 * passes the clicked marker to the handler's activity.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.model.Marker;

class InfoWindowClickAction implements PanelAction {
    final InfoFragmentInfoWindowClickHandler handler;
    final Marker marker;

    InfoWindowClickAction(InfoFragmentInfoWindowClickHandler handler, Marker marker) {
        this.handler = handler;
        this.marker = marker;
    }

    @Override
    public void perform() {
        handler.activity.onInfoWindowClicked(marker);
    }
}
