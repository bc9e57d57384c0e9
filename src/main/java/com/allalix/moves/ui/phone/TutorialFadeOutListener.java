/*
 * Handles the end of the 300 ms tutorial fade-out set up by MiniTutorialLayoutListener. The dialog
 * is hidden so it stays gone after the animation, and then the bubble animations start.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.SimpleAnimationListener;

class TutorialFadeOutListener extends SimpleAnimationListener {

	final MiniTutorialLayoutListener layoutListener;
	
	TutorialFadeOutListener(MiniTutorialLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		layoutListener.activity.dialog.setVisibility(View.INVISIBLE);
		layoutListener.activity.startBubbleAnimations();
	}
}
