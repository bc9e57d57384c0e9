/*
 * Runs when the panel's slide-out animation ends, then presses back on the activity of the
 * fragment that its BackClickListener holds.
 */
package com.allalix.moves.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BackAnimatorListener extends AnimatorListenerAdapter {
    final BackClickListener clickListener;

    BackAnimatorListener(BackClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        clickListener.fragment.getActivity().onBackPressed();
    }
}
