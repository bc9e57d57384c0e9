package com.allalix.moves.ui.map;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.widget.PlaceAdapter;

/**
 * Handles edit and remove actions for place items in the list.
 */
class PlaceEditActionListener implements PlaceAdapter.OnEditActionListener {
    final PlaceEditingFragment fragment;

    PlaceEditActionListener(PlaceEditingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Action ids other than 1 and 2 are ignored.
     */
    @Override
    public void onActionSelected(int resId, int position, PlaceModel place) {
        // Action 2 removes the place, action 1 edits it.
        if (resId == 2) {
            // Ask for confirmation before removing the place.
            fragment.showDeletePlaceDialog(place);
        } else if (resId == 1) {
            fragment.startEditPlaceActivity(place);
        }
    }
}
