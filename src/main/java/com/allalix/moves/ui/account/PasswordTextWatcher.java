/*
 * Reacts to edits of the password field: the done button follows isFormValid on every change, and
 * a password of six or more characters goes to the strength WebView for scoring. Shorter input
 * shows the empty-password hint instead, so typing the sixth character triggers the first scoring
 * and deleting back to five shows the hint again.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.R;
import com.allalix.moves.ui.text.SimpleTextWatcher;

class PasswordTextWatcher
        extends SimpleTextWatcher {
    final CreateAccountFragment fragment;

    PasswordTextWatcher(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneButton.setEnabled(fragment.isFormValid());
        // the strength is only rated from 6 characters on
        if (s.length() >= 6) {
            fragment.strengthView.validatePassword(s.toString());
        } else {
            fragment.showMicrocopy(R.string.m_account_microcopy_account_password_empty);
        }

    }
}
