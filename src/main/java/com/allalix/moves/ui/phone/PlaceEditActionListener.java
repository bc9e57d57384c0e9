package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.widget.PlaceAdapter;

class PlaceEditActionListener implements PlaceAdapter.OnEditActionListener {
    final MapActivity activity;

    PlaceEditActionListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionSelected(int action, int section, PlaceModel place) {
        // Action 2 opens the editor and action 1 asks to confirm deletion. Other actions and the
        // section are ignored.
        if (action == 2) {
            MapActivity.startPlaceEditor(this.activity, place);
        } else if (action == 1) {
            MapActivity.confirmDeletePlace(this.activity, place);
        }
    }
}
