package com.allalix.moves.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.allalix.moves.R;

/**
 * Restores the edit title and the action bar background when the animation ends.
 */
class TitleResetAnimatorListener extends AnimatorListenerAdapter {
    final PlaceEditingFragment fragment;

    // Activity instance when it was initialized.
    final MapActivity activity;

    TitleResetAnimatorListener(PlaceEditingFragment fragment, MapActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Reads fragment.editingBackground when the animation ends, not when this listener is created.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Show the standard title and restore action bar background color.
        activity.setTitle(R.string.m_routemap_title_edit_activity_type);
        activity.getSupportActionBar().setBackgroundDrawable(fragment.editingBackground);
    }
}
