/*
 * Retry button handler: it shows progress, hides the error view and reloads the approved apps
 * without adding a back-stack entry.
 */
package com.allalix.moves.ui.phone.apps;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final AppsActivity activity;

    RetryClickListener(final AppsActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(final View view) {
        activity.setLoadingState(true, false);
        activity.loadApprovedApps(false);
    }
}
