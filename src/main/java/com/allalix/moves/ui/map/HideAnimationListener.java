/*
 * Runs a queued panel action once the info label's slide-out animation finishes. The label is set
 * to GONE first and the PanelAction is performed after, so the action always sees the label
 * already hidden.
 */
package com.allalix.moves.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimationListener extends AnimatorListenerAdapter {
    final MapInfoFragment infoFragment;
    final PanelAction action;

    HideAnimationListener(MapInfoFragment infoFragment, PanelAction action) {
        this.infoFragment = infoFragment;
        this.action = action;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        infoFragment.infoLabel.setVisibility(View.GONE);
        action.perform();
    }
}
