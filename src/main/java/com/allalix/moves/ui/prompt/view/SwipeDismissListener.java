package com.allalix.moves.ui.prompt.view;

/**
 * Interface definition for a callback to be invoked when a view is dismissed with a swipe gesture.
 */
public interface SwipeDismissListener {
    /**
     * Called on each qualifying downward fling.
     */
    void onSwipeDismiss();
}
