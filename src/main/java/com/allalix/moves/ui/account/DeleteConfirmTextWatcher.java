/*
 * Keeps DeleteAccountFragment's delete button enabled only while the confirm field holds at least
 * one character, reading the field itself rather than the passed sequence.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class DeleteConfirmTextWatcher
        extends SimpleTextWatcher {

    final DeleteAccountFragment fragment;

    DeleteConfirmTextWatcher(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.deleteButton.setEnabled(
                fragment.confirmText.getText().toString().length() > 0);
    }
}
