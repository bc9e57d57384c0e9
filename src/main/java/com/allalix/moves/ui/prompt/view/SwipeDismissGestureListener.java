/*
 * Detects a downward fling on a PromptTextView and, when it passes both thresholds, notifies the
 * view's swipe-dismiss listener.
 */
package com.allalix.moves.ui.prompt.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Responds to swipe-down gestures.
 */
class SwipeDismissGestureListener extends GestureDetector.SimpleOnGestureListener {

    final PromptTextView promptView;
    final int minYDistance;
    final int minYVelocity;

    SwipeDismissGestureListener(PromptTextView promptView, int minYDistance, int minYVelocity) {
        this.promptView = promptView;
        this.minYDistance = minYDistance;
        this.minYVelocity = minYVelocity;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true claims the gesture; without it the view would get no later events of that
        // gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float on, float vo) {
        // Screen y grows downward, so a positive end-minus-start is a downward move. vo, the
        // vertical velocity, counts by magnitude only. For example, with minYDistance 50, a drag
        // from y 100 to 180 covers 80 and qualifies if fast enough.
        boolean isSwipeDown = ((event2.getY() - event1.getY()) > minYDistance)
                && (Math.abs(vo) > minYVelocity);
        if (isSwipeDown) {
            if (promptView.swipeDismissListener != null) {
                promptView.swipeDismissListener.onSwipeDismiss();
            }
            return true;
        }

        return false;
    }

}
