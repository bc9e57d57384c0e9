package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

/**
 * Simple textwatcher to update the DONE button state.
 *
 */
class SignInTextWatcher extends SimpleTextWatcher {
    
    final SignInFragment owner;
    
    SignInTextWatcher(SignInFragment owner) {
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves both fields, so an edit to either one re-checks the whole form.
        owner.doneButton.setEnabled(owner.isFormValid());
    }
    
}
