/*
 * Finishes the transition to a date on the summary screen. It re-enables touch, moves the
 * navigation view to the date, takes the transition view out of the layout, restores the summary
 * fragment and clears the shade.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.allalix.moves.ui.SummaryFragment;

import java.util.Date;

class SummaryDateAnimationListener extends AnimatorListenerAdapter {
    final SummaryActivity activity;
    final Date date;
    final SummaryFragment callback;

    SummaryDateAnimationListener(SummaryActivity activity, Date date, SummaryFragment callback) {
        this.activity = activity;
        this.date = date;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.touchEnabled = true;
        this.activity.navigationView.animateToDate(this.date);
        this.activity.summaryRoot.removeView(this.activity.transitionView);
        // After removal, the view's alpha, scale and translation are reset to their identity
        // values of 1 and 0.
        this.activity.transitionView.setAlpha(1F);
        this.activity.transitionView.setScaleX(1F);
        this.activity.transitionView.setScaleY(1F);
        this.activity.transitionView.setTranslationX(0F);
        this.activity.transitionView.setTranslationY(0F);
        this.callback.restoreSummary();
        this.activity.updateShadeAlpha(0);
        this.activity.transitionView = null;
    }
}
