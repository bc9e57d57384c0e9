/*
 * Plays a bubble's press animations: a scale-and-alpha change on touch down, a bounce on release,
 * and the down animation's values reversed on cancel.
 */
package com.allalix.moves.ui.summary;

import android.view.MotionEvent;
import android.view.View;

class BubbleTouchListener implements View.OnTouchListener {
    final BubbleView bubble;

    BubbleTouchListener(BubbleView bubble) {
        this.bubble = bubble;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                bubble.playScaleAlpha(1f, 0.925f, 1f, 0.9f);
                break;
            }
            case MotionEvent.ACTION_UP: {
                bubble.playBounce(1f);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                bubble.playScaleAlpha(0.925f, 1f, 0.9f, 1f);
                break;
            }
        }
        // Returning false leaves the touch unconsumed, so the view's own handling, including click
        // dispatch, still runs.
        return false;
    }
}
