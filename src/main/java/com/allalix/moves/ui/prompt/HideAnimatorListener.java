/*
 * When the hide animation ends, collapses the prompt container and empties the queue and the
 * views. It skips this if a prompt was shown again while the animation ran.
 */
package com.allalix.moves.ui.prompt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimatorListener extends AnimatorListenerAdapter {
    final PromptControllerFragment fragment;

    HideAnimatorListener(PromptControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!fragment.visible) { // if we're visible now, it's because a new thing was added
            fragment.container.setVisibility(View.GONE);
            fragment.clearViews();
        }
    }
}
