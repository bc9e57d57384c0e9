/*
 * Wraps the standard scroll view with one flag that gates both touch entry points. While the flag
 * is off, onTouchEvent reports every event as unconsumed and onInterceptTouchEvent never claims a
 * gesture, so touches go to children or back to parents instead of scrolling.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.allalix.moves.log.LogHelper;

/**
 * a scroll view that only handles touch events when enabled
 * through {@link #setHandleEvents(boolean)}
 */
public class CustomScrollView extends ScrollView {
    private static final String TAG = LogHelper.tagFor(CustomScrollView.class);

    /**
     * Starts false, so a new view ignores touches until enabled.
     */
    private boolean mHandleEvents = false;


    public CustomScrollView(Context context) {
        super(context);
    }
    

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHandleEvents(boolean val) {
        mHandleEvents = val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mHandleEvents ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mHandleEvents ? super.onInterceptTouchEvent(ev) : false;
    }
}
