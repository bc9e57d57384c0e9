/*
 * Touch interception starts the scroll view's own drag once a finger moves down past the touch
 * slop, replaying the saved down event so that the drag begins from where it started. The
 * ACTION_UP flag set in onTouchEvent is consumed by the next overScrollBy call that finds the view
 * pulled at least pullThreshold above the top, giving one onPullRelease per gesture. Over-scroll
 * distance is capped at a density-scaled maximum, and the top edge glow is swapped for a custom
 * effect through reflection.
 */
package com.allalix.moves.ui.summary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build.VERSION_CODES;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.SummaryFragment;

import java.lang.reflect.Field;

/**
 * ScrollView that reports over-scrolls past the top to a listener and intercepts downward drags
 * while the current summary fragment is at its top.
 */
public class SummaryOverScrollView extends ScrollView {
    private static final String TAG = LogHelper.tagFor(SummaryOverScrollView.class);

    /**
     * Over-scroll cap in pixels, passed to the superclass in place of the caller's value.
     */
    private int maxOverScrollY;
    private int touchSlop;
    /**
     * True once the current gesture has moved down past touchSlop; onInterceptTouchEvent returns
     * this value.
     */
    private boolean dragging;
    private float initialY;
    /**
     * Set to -1 after up or cancel, which makes later move events skip interception.
     */
    private int activePointerId;
    /**
     * Copy of the gesture's down event, replayed into onTouchEvent when dragging starts.
     */
    private MotionEvent downEvent;
    private SummaryViewPager pager;
    /**
     * Set on ACTION_UP, and cleared on ACTION_DOWN or once onPullRelease has fired.
     */
    private boolean released;
    private OverScrollListener overScrollListener;
    private int pullThreshold;

    public SummaryOverScrollView(Context context) {
        super(context);
        initScrolling(context);
    }

    public SummaryOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling(context);
    }

    public SummaryOverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrolling(context);
    }

    private void initScrolling(Context context) {
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // On a density-2 screen this gives a 1200px maximum over-scroll and a 300px pull
        // threshold.
        maxOverScrollY = (int) (600.0f * density);
        pullThreshold = (int) (density * 150.0f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // substitute our own top edge glow effect
        try {
            // This is a private framework field; if it is absent or not accessible, the error is
            // only logged and the default glow stays.
            Field field = ScrollView.class.getDeclaredField("mEdgeGlowTop");
            field.setAccessible(true);
            field.set(this, new OverScrollEdgeEffect(getContext()));
        }
        catch(NoSuchFieldException exception) {
            LogHelper.logErrorMessage(TAG, exception.toString());
        }
        catch(IllegalAccessException exception) {
            LogHelper.logErrorMessage(TAG, exception.toString());
        }
    }

    public void setOnOverScrollListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // only over-scrolls at or above the top are applied and reported
        if(scrollY <= 0) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            if(overScrollListener != null) {
                // Reported as a positive distance, so a scrollY of -120 gives 120.
                overScrollListener.onOverScroll(-scrollY);
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        // released past the pull threshold: notify the listener once
        if(overScrollListener != null && released && -scrollY >= pullThreshold) {
            released = false;
            overScrollListener.onPullRelease(-scrollY);
            // This call passes the caller's maxOverScrollY, not the cap held in the field.
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        // this.maxOverScrollY, not the parameter, sets how far the view can be pulled.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, this.maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager is looked up lazily among this view's descendants and then cached; without it,
        // touches are never intercepted.
        if(pager == null) {
            pager = (SummaryViewPager) findViewById(R.id.m_pager);
            if(pager == null) {
                return false;
            }
        }

        SummaryFragment fragment = pager.getCurrentSummaryFragment();
        if(fragment == null || fragment.getView() == null || !fragment.isListAtTop()) {
            return false;
        }

        switch(MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                dragging = false;
                released = false;
                float y = getPointerY(ev, activePointerId);
                // -1 is the value getPointerY returns when the pointer is not in this event.
                if (y == -1) {
                    return false;
                }
                initialY = y;
                // obtain makes a copy, because the system reuses the original event object.
                downEvent = MotionEvent.obtain(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, index);
                if (pointerId == activePointerId) {
                    // choose new active pointer id
                    final int newIndex = index == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == -1) {
                    return false;
                }
                float y = getPointerY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                float yDiff = y - initialY;
                // Only downward movement counts: with initialY 100 and y 130, yDiff is 30, which
                // is past a slop of 24.
                if(yDiff > touchSlop) {
                    if(!dragging) {
                        dragging = true;
                        // replay the down event so the scroll view starts handling the drag
                        onTouchEvent(downEvent);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                activePointerId = -1;
                break;
            }
        }

        // Returning true takes the rest of the gesture from the children, so the following events
        // go to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Marks the release so that overScrollBy can report the pull once it sees the
                // pulled position.
                released = true;
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // fling ourselves when the nested fling was not consumed
        if(getOverScrollMode() == OVER_SCROLL_ALWAYS && !consumed) {
            fling((int) velocityY);
            return true;
        }
        return super.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    private float getPointerY(MotionEvent ev, int pointerId) {
        final int index = MotionEventCompat.findPointerIndex(ev, pointerId);
        // findPointerIndex gives a negative index for a pointer that is not in this event.
        return index < 0 ? -1 : MotionEventCompat.getY(ev, index);
    }
}
