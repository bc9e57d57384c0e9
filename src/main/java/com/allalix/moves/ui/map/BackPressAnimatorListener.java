package com.allalix.moves.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Performs a back press on the activity when the animation ends.
 */
class BackPressAnimatorListener extends AnimatorListenerAdapter {
    final PlaceEditingFragment fragment;
    final MapActivity activity;

    /**
     * Copies required external object references.
     */
    BackPressAnimatorListener(PlaceEditingFragment fragment, MapActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs only after the animation ends, so the navigation does not cut the animation short.
        activity.onBackPressed();
    }
}
