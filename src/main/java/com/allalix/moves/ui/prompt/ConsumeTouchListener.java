/*
 * Touch listener that claims every touch on the prompt's root view by returning true, so the event
 * stops there.
 */
package com.allalix.moves.ui.prompt;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

    final PromptControllerFragment fragment;

    ConsumeTouchListener(PromptControllerFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true; // prevent background views from getting events
    }

}
