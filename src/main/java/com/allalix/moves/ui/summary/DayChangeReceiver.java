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
        // Recomputes only start date and page count; the intent is ignored and no redraw is
        // requested.
        pager.adapter.resetDates();
    }
    
}
