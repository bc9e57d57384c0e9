/*
 * Scroller that ignores the duration a caller asks for and runs every scroll for durationMs
 * milliseconds while fixed duration is on, which is the default. When that flag is off, both
 * startScroll overloads pass straight through to Scroller. setUseFixedDuration returns this, so it
 * can be chained onto the constructor.
 */
package com.allalix.moves.ui.common;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

public class FixedDurationScroller extends Scroller {

    private static final String TAG = LogHelper.tagFor(FixedDurationScroller.class);
    private static final boolean DEBUG = AppFlags.debugMode;

    private static final Interpolator INTERPOLATOR = new OutCubicInterpolator();

    /**
     * 3000 ms; nothing in the class changes it.
     */
    private int durationMs = 3000;

    private boolean useFixedDuration = true;

    public FixedDurationScroller(Context context, Interpolator interpolator) {

        super(context, interpolator);
    }

    public FixedDurationScroller setUseFixedDuration(boolean value) {

        useFixedDuration = value;
        return this;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {

        if (useFixedDuration) {
            super.startScroll(startX, startY, dx, dy, durationMs);
        } else {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {

        if (useFixedDuration) {
            super.startScroll(startX, startY, dx, dy, durationMs);
        } else {
            // The four-argument Scroller call applies Scroller's own default duration.
            super.startScroll(startX, startY, dx, dy);
        }
    }
}
