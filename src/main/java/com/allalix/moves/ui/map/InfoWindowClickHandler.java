package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Delegates info window clicks to the activity's override listener, or to its default handler.
 */
class InfoWindowClickHandler implements GoogleMap.OnInfoWindowClickListener {
    final MapReadyCallback callback;

    InfoWindowClickHandler(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The override is read on every click; showFragment clears it, so the default handler
        // takes over again after a fragment switch.
        if (callback.activity.infoWindowClickListener != null) {
            callback.activity.infoWindowClickListener.onInfoWindowClick(marker);
        } else {
            callback.activity.onInfoWindowClicked(marker);
        }
    }
}
