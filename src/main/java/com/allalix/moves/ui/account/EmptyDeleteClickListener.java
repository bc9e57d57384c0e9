/*
 * Forwards a click on the empty screen's delete button to the host's onDeleteAccountClick, the
 * same call the actions screen's delete button makes.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class EmptyDeleteClickListener implements View.OnClickListener {
    
    final AccountEmptyFragment owner;

    EmptyDeleteClickListener(AccountEmptyFragment owner) {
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
