/*
 * When the value text changes size, right-pads the units view by half of the value view's unused
 * width.
 */
package com.allalix.moves.ui.summary;

import com.allalix.moves.ui.widget.AutofitTextView;

class BubbleValuePaddingListener implements AutofitTextView.OnTextSizeChangeListener {
    final BubbleView bubble;

    BubbleValuePaddingListener(BubbleView bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onTextSizeChanged(float oldSize, float newSize) {
        int totalWidth = bubble.valueView.getMeasuredWidth();
        float textWidth = bubble.valueView.measureTextWidth();
        // For example, a 300px-wide view with 200px of text gives (300 - 200) / 2 = 50px of right
        // padding.
        bubble.unitsView.setPadding(0, 0, (totalWidth - (int) textWidth) / 2, 0);
    }
}
