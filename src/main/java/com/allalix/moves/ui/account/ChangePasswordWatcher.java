/*
 * On every edit of any password field, recomputes the done button from the fragment's isFormValid
 * and clears errors on both new-password fields, so a mismatch error disappears as soon as either
 * field is edited.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class ChangePasswordWatcher extends SimpleTextWatcher {
    final ChangePasswordFragment fragment;

    ChangePasswordWatcher(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
        fragment.doneButton.setEnabled(fragment.isFormValid());
        fragment.newPasswordField.setError(null);
        fragment.newPasswordAgainField.setError(null);
    }
}
