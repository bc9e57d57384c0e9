package com.allalix.moves.ui.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DayChangeReceiver extends BroadcastReceiver {
    
    final SummaryViewPager pager;
    
    DayChangeReceiver(SummaryViewPager pager) {
        this.pager = pager;
    }
    
    @Override
    public void onReceive(Context c, Intent i) {
        // Recomputes start date and page count and tells the pager; the intent is ignored.
        pager.adapter.resetDates();
        pager.adapter.notifyDataSetChanged();
    }
    
}
