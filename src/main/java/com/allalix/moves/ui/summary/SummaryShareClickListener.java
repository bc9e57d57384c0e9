/*
 * On click, opens the summary view's options menu; this.view is needed because the parameter
 * shadows the field.
 */
package com.allalix.moves.ui.summary;

import android.view.View;

class SummaryShareClickListener implements View.OnClickListener {
    final MainSummaryView view;

    SummaryShareClickListener(MainSummaryView view) {
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        this.view.showOptionsMenu();
    }
}
