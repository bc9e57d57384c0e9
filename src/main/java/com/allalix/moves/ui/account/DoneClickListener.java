/*
 * Sends a click on the form's done button to submit, which each form subclass overrides to start
 * its request.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DoneClickListener implements View.OnClickListener {
    
    final AccountFormFragment owner;
    
    DoneClickListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View v) {
        owner.submit();
    }
    
};
