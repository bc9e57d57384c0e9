/*
 * Makes the tutorial dialog visible as soon as its show animation starts, so a hidden dialog can
 * animate into view. The end of the animation is not handled here.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.SimpleAnimationListener;

class TutorialShowListener extends SimpleAnimationListener {

	final MiniTutorialActivity activity;
	
	TutorialShowListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {

		activity.dialog.setVisibility(View.VISIBLE);
	}
}
