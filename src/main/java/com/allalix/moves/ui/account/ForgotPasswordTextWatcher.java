/*
 * Passes each edit of the forgot-password email to updateSendButton, so the button's enabled state
 * follows whether the field is empty.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class ForgotPasswordTextWatcher extends SimpleTextWatcher {
    
    final ForgotPasswordFragment owner;

    ForgotPasswordTextWatcher(ForgotPasswordFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.updateSendButton(s);
    }
    
}
