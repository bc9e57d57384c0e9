/*
 * Receiver owned by ActivityDelegate that, on the sign-out action, finishes the delegate's
 * activity and starts the app's start intent from it.
 */
package com.allalix.moves.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.account.AccountManager;
import com.allalix.moves.util.Intents;

class RestartReceiver extends BroadcastReceiver {
    final ActivityDelegate activity;

    RestartReceiver(ActivityDelegate activity) {
        this.activity = activity;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // restart through the start intent if the account's signed out
        if (AccountManager.signOutAction.equals(intent.getAction())) {
            activity.activity.finish();
            activity.activity.startActivity(Intents.startIntent(activity.activity));
        }
    }
}
