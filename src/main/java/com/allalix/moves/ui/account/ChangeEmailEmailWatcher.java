/*
 * On each email edit, recomputes whether the change-email done button is enabled and clears any
 * error shown on the email field, so a stale error disappears as soon as the user starts
 * correcting it.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class ChangeEmailEmailWatcher extends SimpleTextWatcher {
    final ChangeEmailFragment fragment;

    ChangeEmailEmailWatcher(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneButton.setEnabled(fragment.isPasswordProvided() && fragment.isEmailValid());
        if(fragment.emailField.getError() != null) {
            fragment.emailField.setError(null);
        }
    }
}
