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
        // Action 1 (PlaceAdapter.ACTION_EDIT) opens the editor and action 2 (ACTION_DELETE) asks to
        // confirm deletion. Other actions and the section are ignored.
        if (action == PlaceAdapter.ACTION_EDIT) {
            this.activity.startPlaceEditor(place);
        } else if (action == PlaceAdapter.ACTION_DELETE) {
            this.activity.confirmDeletePlace(place);
        }
    }
}
