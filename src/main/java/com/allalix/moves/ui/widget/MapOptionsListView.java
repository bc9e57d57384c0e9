/*
 * ListView that never intercepts touches landing on its first child's height band. Gestures there
 * are left to the children instead of starting a list scroll. Below that band, interception
 * behaves as in a normal ListView.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * {@code ListView} that only intercepts touch events below its header (its first child).
 */
public class MapOptionsListView extends ListView {
    
    private int mHeaderHeight = -1;
    
    public MapOptionsListView(Context context) {
        super(context);
    }
    
    public MapOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MapOptionsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The header height is read once, on the first event with a child present, and kept from
        // then on even if the header later resizes.
        if (mHeaderHeight == -1) {
            if (getChildCount() > 0) {
                mHeaderHeight = getChildAt(0).getHeight();
            } else {
                return super.onInterceptTouchEvent(ev);
            }
        }
        // A y exactly equal to the header height still counts as header, so it is not intercepted.
        if (ev.getY() > mHeaderHeight) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
    
}
