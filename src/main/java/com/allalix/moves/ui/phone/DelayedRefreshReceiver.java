/*
 * On any broadcast, waits one second and then plays the summary screen's pull tutorial through
 * DelayedRefreshRunnable.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DelayedRefreshReceiver extends BroadcastReceiver {
    final SummaryActivity activity;

    DelayedRefreshReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.mainSummaryView.postDelayed(new DelayedRefreshRunnable(this), 1000);
    }
}
