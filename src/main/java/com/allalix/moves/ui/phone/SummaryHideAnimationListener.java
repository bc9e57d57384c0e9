/*
 * Ends the hide-summary transition. Touch comes back, the summary is hidden, and the transition
 * view is hidden and detached. The shade is then set from the navigation view's height.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class SummaryHideAnimationListener extends AnimatorListenerAdapter {
    final SummaryActivity activity;

    SummaryHideAnimationListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.touchEnabled = true;
        this.activity.mainSummaryView.hideSummary();
        this.activity.transitionView.setVisibility(View.GONE);
        this.activity.summaryRoot.removeView(this.activity.transitionView);
        this.activity.updateShadeAlpha(this.activity.navigationView.getHeight());
        // The reference is cleared last, because the lines above still use it.
        this.activity.transitionView = null;
    }
}
