/*
 * Wraps a view and an animation in a Runnable whose run starts that animation on that view, so the
 * start can be queued and run later.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

class AnimationStarter implements Runnable {

	final MiniTutorialActivity activity;
	final View view;
	final Animation animation;
	
	AnimationStarter(MiniTutorialActivity activity, View view, Animation animation) {
		this.activity = activity;
		this.view = view;
		this.animation = animation;
	}
	
	@Override
	public void run() {
		view.startAnimation(animation);
	}
}
