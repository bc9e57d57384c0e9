package com.allalix.moves.ui.summary;

import android.util.TypedValue;
import android.view.ViewGroup;

import com.allalix.moves.ui.widget.AutofitTextView;

class BubbleTitleSizeListener implements AutofitTextView.OnTextSizeChangeListener {
    final BubbleView bubble;

    BubbleTitleSizeListener(BubbleView bubble) {
        this.bubble = bubble;
    }

    @Override
    public void onTextSizeChanged(float oldSize, float newSize) {
        // make sure units scale proportional to value to allow them to fill space
        String text = bubble.valueView.getText().toString();
        // pull the units up under the value by a margin derived from the new text size
        if(!text.isEmpty()) {
            int bottomPadding = bubble.measureUnitTextSize(text);
            float textScale = 0.45f;
            // Units are 45% of the value size, clamped to the min and max. For example, a new size
            // of 100 gives 45 before clamping.
            float unitsSize = Math.max(bubble.minUnitTextSizePx,
                    Math.min(bubble.maxUnitTextSizePx, textScale * newSize));
            // The margin is capped at 60 px. The negative top margin pulls the units up.
            int margin = Math.min(60, ((int)(bubble.circleWidthRatio * 5)
                    + (int)(0.2f * newSize) + bottomPadding));

            ((ViewGroup.MarginLayoutParams)bubble.unitsView.getLayoutParams()).topMargin = -margin;
            bubble.unitsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitsSize);
            // Units padding is reset, and the value view gets the measured bottom padding.
            bubble.unitsView.setPadding(0, 0, 0, 0);
            bubble.valueView.setPadding(bubble.valueView.getPaddingLeft(),
                    bubble.valueView.getPaddingTop(), bubble.valueView.getPaddingRight(),
                    bottomPadding);
        }
    }
}
