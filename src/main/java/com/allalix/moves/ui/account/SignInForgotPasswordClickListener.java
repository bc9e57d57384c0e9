/*
 * On a click of the sign-in form's forgot-password link, hands the typed email under EXTRA_EMAIL,
 * the key ForgotPasswordFragment reads for its prefill, to the host's onSimpleAccountRequested.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class SignInForgotPasswordClickListener implements View.OnClickListener {
    
    final SignInFragment owner;

    SignInForgotPasswordClickListener(SignInFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        extras.putString(AccountFragment.EXTRA_EMAIL, owner.getEmail());
        owner.host.onSimpleAccountRequested(extras);
    }
    
}
