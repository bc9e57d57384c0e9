/*
 * On each edit of a watched field, removes any error shown on the email field and enables the done
 * button only when the password is acceptable and the email is valid.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class ValidationTextWatcher
        extends SimpleTextWatcher {
    final CreateAccountFragment fragment;

    ValidationTextWatcher(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null != fragment.emailField.getError()) {
            fragment.emailField.setError(null); // clear errors
        }

        fragment.doneButton.setEnabled(
                fragment.isPasswordAcceptable() && fragment.isEmailValid());
    }
}
