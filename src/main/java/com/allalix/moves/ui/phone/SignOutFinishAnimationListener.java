/*
 * When the animation it listens to ends, switches the window to fullscreen with full dimming and
 * strips the action bar of home, logo and title. It then finishes the account screen and opens the
 * start screen with a fade-in.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.allalix.moves.util.Intents;

class SignOutFinishAnimationListener extends AnimatorListenerAdapter {
    final SimpleAccountActivity activity;
    final ActionBar actionBar;

    SignOutFinishAnimationListener(SimpleAccountActivity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setDimAmount(1);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        activity.finish();
        activity.setVisible(false);
        activity.startActivity(Intents.startIntent(activity));
        // Exit animation 0 means the closing screen has no transition of its own; only the
        // incoming screen fades in.
        activity.overridePendingTransition(android.R.anim.fade_in, 0);
    }
}
