/*
 * Turns a tap in the place editor's icon grid into a selection: it reads the item at the tapped
 * position from the editor's icon adapter and passes it on.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

class PlaceEditorItemClickListener implements AdapterView.OnItemClickListener {
    final PlaceEditorActivity activity;

    PlaceEditorItemClickListener(PlaceEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.onIconSelected((GridItem) activity.iconAdapter.getItem(position));
    }
}
