/*
 * Forwards a click on the actions screen's sign-out button to the host's onSignOutClick; the
 * sign-out itself happens outside this class.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class SignOutClickListener implements View.OnClickListener {
    
    final AccountActionsFragment owner;

    SignOutClickListener(AccountActionsFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onSignOutClick();
    }
    
}
