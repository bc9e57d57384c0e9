/*
 * A FrameLayout that calls refresh on an optional Refreshable after every layout pass, once its
 * children have been positioned.
 */
package com.allalix.moves.ui.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SummaryActivityView extends FrameLayout {

    private Refreshable layoutFinishedListener;

    public SummaryActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutFinishedListener(Refreshable layoutFinishedListener) {
        this.layoutFinishedListener = layoutFinishedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // It runs after super.onLayout so the listener sees the final child positions; with no
        // listener set, layout works as usual.
        if (layoutFinishedListener != null) {
            layoutFinishedListener.refresh();
        }
    }
}
