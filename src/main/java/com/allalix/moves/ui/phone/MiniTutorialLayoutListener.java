/*
 * Runs once the tutorial layout has been measured. It finds the centre of the bubble layout, sorts
 * the bubble views tallest first and builds one scale-out animation per bubble around that centre,
 * each with a different delay. It then unregisters itself and prepares a 300 ms fade-out whose end
 * is handled by TutorialFadeOutListener.
 */
package com.allalix.moves.ui.phone;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import java.util.Collections;

class MiniTutorialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final MiniTutorialActivity activity;
	final View view;
	
	MiniTutorialLayoutListener(MiniTutorialActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public void onGlobalLayout() {

		// Positions and sizes are only valid after layout, which is why this work happens in a
		// global layout callback.
		int centerX = activity.bubbleLayout.getLeft() + activity.bubbleLayout.getWidth() / 2;
		int centerY = activity.bubbleLayout.getTop() + activity.bubbleLayout.getHeight() / 2;
		
		// After the sort the largest bubble is at index 0. At least three bubble views must exist,
		// or get(2) throws.
		Collections.sort(activity.bubbleViews, new BubbleHeightComparator(this));

		activity.bubble1Animation = activity.createScaleOutAnimation(
				centerX, centerY, activity.bubbleViews.get(0), MiniTutorialActivity.stepDelay);
		// Delays are fractions of stepDelay: the largest bubble gets the full delay, the next half
		// of it and the smallest 0.3 of it. With a stepDelay of 1000 that gives 1000, 500 and 300.
		activity.bubble2Animation = activity.createScaleOutAnimation(
				centerX, centerY, activity.bubbleViews.get(1), (int)(MiniTutorialActivity.stepDelay * 0.5f));
		activity.bubble3Animation = activity.createScaleOutAnimation(
				centerX, centerY, activity.bubbleViews.get(2), (int)(MiniTutorialActivity.stepDelay * 0.3f));
		
		// Removing the listener makes the animations get built only once.
		// removeOnGlobalLayoutListener is used from API 16 on; older versions use the deprecated
		// name.
		if(Build.VERSION.SDK_INT < 16) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		activity.exitAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
		activity.exitAnimation.setDuration(300);
		activity.exitAnimation.setAnimationListener(new TutorialFadeOutListener(this));
	}
}
