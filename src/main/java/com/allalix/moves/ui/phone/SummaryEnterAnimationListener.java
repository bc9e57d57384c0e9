/*
 * Re-enables touch on the summary screen when the enter animation ends. Nothing else changes.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SummaryEnterAnimationListener extends AnimatorListenerAdapter {
    final SummaryActivity activity;

    SummaryEnterAnimationListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.touchEnabled = true;
    }
}
