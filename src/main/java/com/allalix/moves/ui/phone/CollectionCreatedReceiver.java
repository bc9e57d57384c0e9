/*
 * Broadcast receiver held by the summary screen that asks the upload service to run whenever a new
 * collection is announced.
 */
package com.allalix.moves.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.UploadService;

final class CollectionCreatedReceiver extends BroadcastReceiver {
    final SummaryActivity activity;

    CollectionCreatedReceiver(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action, or with no action, are ignored. Calling equals on the
        // constant keeps a null action from throwing.
        if (CollectionManager.ACTION_COLLECTION_CREATED.equals(intent.getAction())) {
            if (SummaryActivity.DEBUG) {
                LogHelper.logDebug(SummaryActivity.TAG, "new collection created while on foreground, request upload");
            }
            // The upload runs in the service, not in the activity that received the broadcast.
            context.startService(UploadService.createUploadIntent(context));
        }
    }
}
