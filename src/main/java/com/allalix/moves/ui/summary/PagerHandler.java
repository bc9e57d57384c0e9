package com.allalix.moves.ui.summary;

import android.os.Message;

import com.allalix.moves.base.SafeHandler;

import java.lang.ref.WeakReference;

/**
 * A handler for processing updates to the {@code SummaryViewPager}.
 */
class PagerHandler extends SafeHandler {
    
    /** A weak reference to the pager. */
    private WeakReference<SummaryViewPager> pagerRef;
    
    public PagerHandler(SummaryViewPager pager) {
        this.pagerRef = new WeakReference<SummaryViewPager>(pager);
    }
    
    @Override
    public void onMessage(Message msg) {
        // The pager may already be collected; messages arriving after that are dropped.
        SummaryViewPager pager = pagerRef.get();
        if (pager != null) {
            final DayPagerAdapter adapter = pager.adapter;
            switch (msg.what) {
                // moves from the page in arg1, if it is showing, to the last page
                case 1:
                    // Last index is count minus one, e.g. 30 pages gives index 29.
                    int lastPage = adapter.getCount();
                    int p = msg.arg1;
                    // Jumps only if the user is still on page arg1, so a later swipe is not
                    // overridden.
                    if (pager.getCurrentItem() == p) {
                        pager.setCurrentItem(lastPage - 1, true);
                    }
                    break;
            }
        }
    }
    
}
