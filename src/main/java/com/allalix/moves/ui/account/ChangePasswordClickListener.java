/*
 * Forwards a click on the change-password button to the host's onChangePasswordClick; the actions
 * fragment wires it only for accounts that are not Facebook accounts.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class ChangePasswordClickListener implements View.OnClickListener {
    
    final AccountActionsFragment owner;

    ChangePasswordClickListener(AccountActionsFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onChangePasswordClick();
    }
    
}
