/*
 * A plain view that reports every touch as handled, so touches landing on it stop there and never
 * reach views beneath it.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StopTouchEventsView extends View {

    public StopTouchEventsView(Context context) {
        super(context);
    }

    public StopTouchEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StopTouchEventsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
