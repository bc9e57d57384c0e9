/*
 * Handles a click by sliding the fragment's panel out, passing a BackAnimatorListener so back is
 * pressed only once the slide finishes.
 */
package com.allalix.moves.ui.map;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final PlaceEditingFragment fragment;

    BackClickListener(PlaceEditingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.slideOutPanel(new BackAnimatorListener(this));
    }
}
