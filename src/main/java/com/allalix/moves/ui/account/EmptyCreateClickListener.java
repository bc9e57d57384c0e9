/*
 * Forwards a click on the empty screen's create button to the host's onCreateAccountClick; it
 * keeps the fragment only to reach its host.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class EmptyCreateClickListener implements View.OnClickListener {
    
    final AccountEmptyFragment owner;

    EmptyCreateClickListener(AccountEmptyFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onCreateAccountClick();
    }
    
}
