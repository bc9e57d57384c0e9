/*
 * Hides a view once its animation ends. When built with finishOnEnd, it also finishes the tutorial
 * activity, so the last hide animation closes the screen.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.SimpleAnimationListener;

class TutorialViewHideListener extends SimpleAnimationListener {

	final MiniTutorialActivity activity;
	final View view;
	final boolean finishOnEnd;
	
	TutorialViewHideListener(MiniTutorialActivity activity, View view, boolean finishOnEnd) {
		this.activity = activity;
		this.view = view;
		this.finishOnEnd = finishOnEnd;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {

		view.setVisibility(View.INVISIBLE);
		
		if(finishOnEnd) {
			activity.finish();
		}
	}
}
