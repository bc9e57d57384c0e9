/*
 * Refreshes the owning actions fragment's subtitle each time it receives a broadcast; the fragment
 * registers it for the minute time tick only between onResume and onPause, so updateSubtitle runs
 * while its views exist.
 */
package com.allalix.moves.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActionsTimeTickReceiver extends BroadcastReceiver {
    
    final AccountActionsFragment owner;
    
    ActionsTimeTickReceiver(AccountActionsFragment owner) {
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
