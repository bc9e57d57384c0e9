package com.allalix.moves.ui.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Lets the pager check whether the date has changed when the broadcast arrives.
 */
class RefreshReceiver extends BroadcastReceiver {
    
    final SummaryViewPager pager;
    
    RefreshReceiver(SummaryViewPager pager) {
        this.pager = pager;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The pager decides whether anything changed; the intent and its extras are ignored.
        pager.checkDateChanged();
    }
    
}
