package com.allalix.moves.ui.summary;

import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

/**
 * After each page switch, turns the fixed scroll duration off and lets the transformer show its next first
 * page fully again.
 */
class PageSelectListener extends SimpleOnPageChangeListener {
    
    final SummaryViewPager pager;
    
    PageSelectListener(SummaryViewPager pager) {
        this.pager = pager;
    }
    
    @Override
    public void onPageSelected(int position) {
        // reset the scroller and the page animations after each page switch
        pager.scroller.setUseFixedDuration(false);
        pager.pageTransformer.reset();
    }
    
}
