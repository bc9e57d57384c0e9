/*
 * Reloads the summary screen's records whenever a broadcast arrives, without checking the intent's
 * action.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SummaryRefreshReceiver extends BroadcastReceiver {
    final SummaryActivity activity;

    SummaryRefreshReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.loadRecords();
    }
}
