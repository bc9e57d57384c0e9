/*
 * Runs when an exit animation on the account status screen ends. It switches the window to full
 * screen with full dimming, removes home, logo and title from the action bar and hides the
 * activity. It then starts the intent from Intents.startIntent and finishes the account status
 * activity.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.allalix.moves.util.Intents;

class AccountStatusExitListener extends AnimatorListenerAdapter {
	
	final AccountStatusActivity activity;
	final ActionBar actionBar;
	
	AccountStatusExitListener(AccountStatusActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setDimAmount(1.0f);
		
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		activity.setVisible(false);
		
		activity.startActivity(Intents.startIntent(activity));
		// The new screen fades in, and 0 means this screen plays no exit animation.
		activity.overridePendingTransition(android.R.anim.fade_in, 0);
		activity.finish();
	}
}
