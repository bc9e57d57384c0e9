/*
 * Refreshes the empty-account fragment's subtitle on each broadcast it receives; the fragment
 * registers it for the minute tick in onResume and unregisters it in onPause.
 */
package com.allalix.moves.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class EmptyTimeTickReceiver extends BroadcastReceiver {
    
    final AccountEmptyFragment owner;

    EmptyTimeTickReceiver(AccountEmptyFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        owner.updateSubtitle();
    }
    
}
