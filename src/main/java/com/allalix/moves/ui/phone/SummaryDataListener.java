package com.allalix.moves.ui.phone;

import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.ui.summary.Refreshable;
import com.allalix.moves.util.DateHelper;

class SummaryDataListener implements Refreshable {
    final SummaryActivity activity;

    SummaryDataListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void refresh() {
        final String lastDay = CollectorState.getInstance().getLastSummaryDay();
        // Moves the navigation date to the last summary day, parsed from its ISO string.
        activity.navigationView.animateToDate(DateHelper.parseIso(lastDay));
        // Passing null detaches the layout-finished listener afterward.
        activity.summaryRoot.setOnLayoutFinishedListener(null);
    }
}
