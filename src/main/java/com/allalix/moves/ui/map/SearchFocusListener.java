package com.allalix.moves.ui.map;

import android.view.View;

/**
 * Adjusts the header height to the action bar's height while the search text box is focused.
 */
class SearchFocusListener implements View.OnFocusChangeListener {
    final PlaceEditingFragment fragment;
    final MapActivity activity;

    SearchFocusListener(PlaceEditingFragment fragment, MapActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Gaining focus shrinks the header to the action bar height; losing it restores
        // optionsTopPadding.
        if (focused) {
            // Adjust to the action bar height while focused.
            fragment.setHeaderHeight(activity.getSupportActionBar().getHeight());
        } else {
            // Restore original height once the search view loses focus.
            fragment.setHeaderHeight(fragment.optionsTopPadding);
        }
    }
}
