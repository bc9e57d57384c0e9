/*
 * Lets a list view scroll past its top and bottom by a fixed distance scaled to screen density.
 * Each constructor computes the pixel limit once through init, and overScrollBy swaps it in for
 * whatever vertical limit the framework passes, leaving the horizontal limit unchanged.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class BounceListView extends ListView{

    private int mMaxYOverscrollDistance;

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        
        init(context);
    }
    
    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public BounceListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = metrics.density;
        // Converts 200 density-independent units to pixels; at density 1.5 this gives 300, and the
        // cast drops any fraction.
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }
        
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
            int maxOverScrollY, boolean isTouchEvent) {
        // the incoming maxOverScrollY is replaced with our own density scaled mMaxYOverscrollDistance
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }
    
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;   

}
