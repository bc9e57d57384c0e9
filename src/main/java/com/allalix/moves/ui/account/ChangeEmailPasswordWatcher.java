package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

/**
 * On each password edit the done button is enabled only if the email is valid and, when the
 * account email is confirmed, a password has been typed.
 */
class ChangeEmailPasswordWatcher extends SimpleTextWatcher {
    final ChangeEmailFragment fragment;

    ChangeEmailPasswordWatcher(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneButton.setEnabled(fragment.isPasswordProvided() && fragment.isEmailValid());
    }
}
