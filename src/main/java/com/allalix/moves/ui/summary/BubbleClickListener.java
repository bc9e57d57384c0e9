/*
 * Advances a bubble to its next activity value on each tap.
 */
package com.allalix.moves.ui.summary;

import android.view.View;

class BubbleClickListener implements View.OnClickListener {
    final BubbleView bubble;

    BubbleClickListener(BubbleView bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onClick(View view) {
        if (bubble.userActivityValues != null && !bubble.userActivityValues.isEmpty()) {
            // Wraps around: with 3 values, index 2 goes to (2 + 1) % 3 = 0; the guard above avoids
            // a modulo by zero.
            bubble.setUserActivityIndex((bubble.userActivityIndex + 1) % bubble.userActivityValues.size());
        }
    }
}
