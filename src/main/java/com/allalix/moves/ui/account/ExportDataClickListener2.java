package com.allalix.moves.ui.account;

import android.view.View;

/**
 * Forwards data export to the host.
 */
class ExportDataClickListener2 implements View.OnClickListener {
    
    final AccountActionsFragment owner;

    ExportDataClickListener2(AccountActionsFragment owner) {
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
