/*
 * Forwards each text change in the place search view to the map screen, which handles the new
 * pattern.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.widget.PlaceSearchView;

class PlaceSearchTextListener implements PlaceSearchView.OnTextChangeListener {
    final MapActivity activity;

    PlaceSearchTextListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChange(String pattern) {
        this.activity.onPlaceSearchChange(pattern);
    }
}
