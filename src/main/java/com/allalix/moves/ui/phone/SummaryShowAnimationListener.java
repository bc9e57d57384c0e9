/*
 * After the show animation, switches the summary screen to navigation mode, re-enables touch and
 * hides the summary view.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SummaryShowAnimationListener extends AnimatorListenerAdapter {
    final SummaryActivity activity;

    SummaryShowAnimationListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.showNavigationMode();
        this.activity.touchEnabled = true;
        this.activity.mainSummaryView.hideSummary();
    }
}
