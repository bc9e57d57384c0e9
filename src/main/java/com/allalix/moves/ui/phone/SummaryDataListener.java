package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.summary.Refreshable;

class SummaryDataListener implements Refreshable {
    final SummaryActivity activity;

    SummaryDataListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void refresh() {
        // Moves the navigation date to the day the summary pager opened, the last summary day
        // when that is one of its pages.
        activity.navigationView.animateToDate(
                activity.mainSummaryView.getCurrentSummaryFragment().getDate());
        // Passing null detaches the layout-finished listener afterward.
        activity.summaryRoot.setOnLayoutFinishedListener(null);
    }
}
