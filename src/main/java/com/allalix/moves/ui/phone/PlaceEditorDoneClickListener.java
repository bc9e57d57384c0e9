/*
 * Hands each click on the place editor's done control to the PlaceEditorActivity it was built
 * with; the listener keeps no other state.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class PlaceEditorDoneClickListener implements View.OnClickListener {
    final PlaceEditorActivity activity;

    PlaceEditorDoneClickListener(PlaceEditorActivity activity) {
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
