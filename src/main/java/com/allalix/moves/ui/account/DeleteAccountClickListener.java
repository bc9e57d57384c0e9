/*
 * Forwards a click on the delete-account button to the host's onDeleteAccountClick; the host is
 * the activity, cast when the fragment attached.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteAccountClickListener implements View.OnClickListener {
    
    final AccountActionsFragment owner;

    DeleteAccountClickListener(AccountActionsFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onDeleteAccountClick();
    }
    
}
