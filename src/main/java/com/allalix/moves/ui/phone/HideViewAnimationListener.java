/*
 * When the hide animation ends, removes the view from the layout and continues the start screen's
 * startup. The stored flag is passed as the third argument, after false and true.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.SimpleAnimationListener;

final class HideViewAnimationListener extends SimpleAnimationListener {
    final StartActivity activity;
    final View view;
    final boolean flag;

    HideViewAnimationListener(StartActivity activity, View view, boolean flag) {
        this.activity = activity;
        this.view = view;
        this.flag = flag;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
        this.activity.finishStart(false, true, this.flag);
    }
}
