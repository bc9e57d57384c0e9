/*
 * Re-enables touch and switches the summary screen to summary mode once the update animation ends.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SummaryUpdateAnimationListener extends AnimatorListenerAdapter {
    final SummaryActivity activity;

    SummaryUpdateAnimationListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.touchEnabled = true;
        this.activity.showSummaryMode();
    }
}
