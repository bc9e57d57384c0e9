/*
 * Forwards a click on the empty screen's sign-in button to the host's onSignInClick; the host
 * decides what follows.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class EmptySignInClickListener implements View.OnClickListener {
    
    final AccountEmptyFragment owner;

    EmptySignInClickListener(AccountEmptyFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onSignInClick();
    }
    
}
