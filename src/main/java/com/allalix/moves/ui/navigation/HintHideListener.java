/*
 * When the hint's fade-out ends, this removes the hint from layout, reaching it through the
 * runnable's navigation view.
 */
package com.allalix.moves.ui.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HintHideListener extends AnimatorListenerAdapter {
	final HintHideRunnable hideHintRunnable;

	HintHideListener(HintHideRunnable hideHintRunnable) {
		this.hideHintRunnable = hideHintRunnable;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		hideHintRunnable.view.hintView.setVisibility(View.GONE);
	}
}
