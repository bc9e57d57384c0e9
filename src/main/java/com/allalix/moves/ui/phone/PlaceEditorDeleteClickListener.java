package com.allalix.moves.ui.phone;

import android.view.View;

class PlaceEditorDeleteClickListener implements View.OnClickListener {
    final PlaceEditorActivity activity;

    PlaceEditorDeleteClickListener(PlaceEditorActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards the click to the editor's save-and-finish step.
     */
    @Override
    public void onClick(View view) {
        activity.saveAndFinish();
    }
}
