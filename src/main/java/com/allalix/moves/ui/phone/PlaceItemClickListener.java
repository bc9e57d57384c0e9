/*
 * Routes taps in the place list. A place row records its position within its section and selects
 * that place. Any other row opens the custom place editor with the row's title.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.widget.PlaceAdapter;

class PlaceItemClickListener implements AdapterView.OnItemClickListener {
    final MapActivity activity;

    PlaceItemClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The list position is one ahead of the adapter's entry index, so a tap at position 3
        // reads entry 2.
        final PlaceAdapter.Entry entry = this.activity.mPlaceAdapter.getEntry(pos - 1);
        if (entry.type == PlaceAdapter.ITEM_TYPE_PLACE) {
            this.activity.mPickerIndex = this.activity.mPlaceAdapter.getPositionInSection(pos - 1);
            this.activity.selectPlace(entry.place);
        }
        else {
            this.activity.startCustomPlaceEditor(entry.title);
        }
    }
}
