/*
 * On click, smooth-scrolls the summary pager to its last page, which is the latest day.
 */
package com.allalix.moves.ui.summary;

import android.view.View;

class SummaryResetClickListener implements View.OnClickListener {
    final MainSummaryView view;

    SummaryResetClickListener(MainSummaryView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.pager.showLatest();
    }
}
