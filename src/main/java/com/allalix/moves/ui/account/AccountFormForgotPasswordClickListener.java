/*
 * On a click of the form's forgot-password link, passes the form's current email under EXTRA_EMAIL
 * to the host's onSimpleAccountRequested.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class AccountFormForgotPasswordClickListener implements View.OnClickListener {
    
    final AccountFormFragment owner;
    
    AccountFormForgotPasswordClickListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Sized for the single entry it holds.
        Bundle extras = new Bundle(1);
        extras.putString(AccountFragment.EXTRA_EMAIL, owner.getEmail());
        owner.host.onSimpleAccountRequested(extras);
    }
    
};
