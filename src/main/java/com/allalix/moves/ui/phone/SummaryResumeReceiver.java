/*
 * Updates the summary screen's connectivity state on every broadcast it receives. The intent's
 * action and extras are not read.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SummaryResumeReceiver extends BroadcastReceiver {
    final SummaryActivity activity;

    SummaryResumeReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.updateConnectivity();
    }
}
