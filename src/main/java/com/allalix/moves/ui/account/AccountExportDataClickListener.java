/*
 * Forwards a click on the export view to the host of the owning AccountActionsFragment, read at
 * click time, so the host must be set by then.
 */
package com.allalix.moves.ui.account;

import android.view.View;

/**
 * Forwards data export to the host.
 */
class AccountExportDataClickListener implements View.OnClickListener {
    
    final AccountActionsFragment owner;

    AccountExportDataClickListener(AccountActionsFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        owner.host.onExportDataClick();
    }
    
}
