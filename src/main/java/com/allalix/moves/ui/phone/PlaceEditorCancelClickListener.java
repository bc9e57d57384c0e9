/*
 * Forwards a click on the place editor's cancel view to the editor's cancel method, which does all
 * of the work.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class PlaceEditorCancelClickListener implements View.OnClickListener {
    final PlaceEditorActivity activity;

    PlaceEditorCancelClickListener(PlaceEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cancel();
    }
}
