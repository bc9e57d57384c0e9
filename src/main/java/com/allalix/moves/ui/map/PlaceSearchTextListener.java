/*
 * Forwards each text change from a PlaceSearchView to the owning fragment's onSearchTextChanged.
 */
package com.allalix.moves.ui.map;

import com.allalix.moves.ui.widget.PlaceSearchView;

/**
 * Callback for executing searches when text changes occur.
 */
class PlaceSearchTextListener implements PlaceSearchView.OnTextChangeListener {
    final PlaceEditingFragment fragment;

    PlaceSearchTextListener(PlaceEditingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChange(String newText) {
        // No filtering or debouncing happens here, so every change reaches the fragment.
        fragment.onSearchTextChanged(newText);
    }
}
