/*
 * Validates the sign-in email when its field loses focus, so an invalid address is flagged on
 * leaving the field rather than on each keystroke; focus changes of other views are ignored.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class EmailFocusListener implements View.OnFocusChangeListener {
    
    final SignInFragment owner;
    
    EmailFocusListener(SignInFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == owner.emailField && !hasFocus) {
            owner.validateEmail();
        }
    }
    
}
