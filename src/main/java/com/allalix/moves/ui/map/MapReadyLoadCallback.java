/*
 * Delays a marker-selection update until the map is available. The storyline item and both flags
 * are captured at construction and passed unchanged to MapActivity.updateMarkerSelection along
 * with the ready map instance.
 */
package com.allalix.moves.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.allalix.moves.ui.phone.StorylineMapItem;

class MapReadyLoadCallback implements OnMapReadyCallback {

    final MapActivity activity;
    final StorylineMapItem phoneItem;
    final boolean flagOne;
    final boolean flagTwo;

    MapReadyLoadCallback(MapActivity activity, StorylineMapItem phoneItem, boolean flagOne, boolean flagTwo) {
        this.activity = activity;
        this.phoneItem = phoneItem;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        activity.updateMarkerSelection(googleMap, phoneItem, flagOne, flagTwo);
    }
}
