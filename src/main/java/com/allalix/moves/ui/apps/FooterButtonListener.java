package com.allalix.moves.ui.apps;

import android.view.View;

/**
 * Forwards a footer button click to the fragment's listener, which is read at click time.
 */
class FooterButtonListener implements View.OnClickListener {
    final AppsListFragment fragment;

    FooterButtonListener(AppsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View button) {
        fragment.listener.onFooterButtonClicked();
    }
}
