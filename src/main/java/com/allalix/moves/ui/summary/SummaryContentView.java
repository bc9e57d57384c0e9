/*
 * A RelativeLayout that always measures to exactly the size its parent offers, whatever mode the
 * parent used.
 */
package com.allalix.moves.ui.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SummaryContentView extends RelativeLayout {

    public SummaryContentView(Context context) {
        super(context);
    }

    public SummaryContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs keep their size but switch to EXACTLY, e.g. AT_MOST 1080 becomes EXACTLY
        // 1080, so wrap_content children cannot shrink this view; an UNSPECIFIED spec of size 0
        // becomes EXACTLY 0.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
