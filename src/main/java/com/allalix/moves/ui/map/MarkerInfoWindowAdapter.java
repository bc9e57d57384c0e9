/*
 * Fills the map's default info window frame with an edit content view built from the marker's
 * title and snippet. MapReadyCallback installs it and supplies the activity used as context.
 */
package com.allalix.moves.ui.map;

import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.allalix.moves.ui.widget.MarkerInfoContentView;

/**
 * Adapter for displaying marker titles using a wrapper view.
 */
class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    final MapReadyCallback callback;

    MarkerInfoWindowAdapter(MapReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * Returning null makes the Maps API call getInfoContents and wrap its view in the default
     * frame.
     */
    @Override @Nullable
    public View getInfoWindow(Marker marker) {
        // Use contents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return MarkerInfoContentView.newEditView(callback.activity, marker.getTitle(), marker.getSnippet());
    }
}
