/*
 * Sends a click on the form's cancel button to the form's cancel, which asks the host to dismiss
 * it.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    
    final AccountFormFragment owner;
    
    CancelClickListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View v) {
        owner.cancel();
    }
    
};
