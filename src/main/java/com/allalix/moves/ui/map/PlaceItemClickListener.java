package com.allalix.moves.ui.map;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.widget.PlaceAdapter;

/**
 * Item click handler that selects a listed place or starts creating a new one.
 */
class PlaceItemClickListener implements AdapterView.OnItemClickListener {
    final PlaceEditingFragment fragment;

    PlaceItemClickListener(PlaceEditingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // The header takes position 0, so position 1 maps to entry 0.
        PlaceAdapter.Entry entry = fragment.placeAdapter.getEntry(position - 1); // Adjust to list header

        // Entries of type 1 hold a place.
        if (entry.type == PlaceAdapter.ITEM_TYPE_PLACE) {
            // Set index then select using the place object.
            fragment.pickerIndex = fragment.placeAdapter.getPositionInSection(position - 1);
            // pickerIndex is set before selectPlace runs.
            fragment.selectPlace(entry.place);
        } else {
            // Any other entry type starts a new place, passing the entry's title.
            fragment.startNewPlaceEditor(entry.title);
        }
    }
}
