/*
 * Positions the start screen's logo after the view's first global layout, when sizes are known.
 * The listener removes itself first, so the positioning runs only once.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.ViewTreeObserver;

import com.allalix.moves.ui.common.DialogHelper;

final class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final StartActivity activity;
    final View view;

    ViewLayoutListener(StartActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        DialogHelper.removeLayoutListener(view, this);
        this.activity.positionLogo();
    }
}
