/*
 * When the dialog's hide animation ends, this listener keeps the dialog invisible and updates its
 * text for the new tutorial state. It then starts the fade-in animation, so the text changes while
 * nothing is visible.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.SimpleAnimationListener;

class TutorialHideListener extends SimpleAnimationListener {

	final MiniTutorialActivity activity;
	
	TutorialHideListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		activity.dialog.setVisibility(View.INVISIBLE);
		activity.updateStateText();
		activity.dialog.startAnimation(activity.fadeInAnimation);
	}
}
