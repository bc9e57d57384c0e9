/*
 * Enables DeleteAnonymousAccountFragment's delete button only while the confirm field equals the
 * keyword exactly; for example, the keyword with a trailing space does not match.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.text.SimpleTextWatcher;

class KeywordTextWatcher
        extends SimpleTextWatcher {

    final DeleteAnonymousAccountFragment fragment;
    final String keyword;

    KeywordTextWatcher(DeleteAnonymousAccountFragment fragment, String keyword) {
        this.fragment = fragment;
        this.keyword = keyword;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.deleteButton.setEnabled(
                keyword.equals(
                        fragment.confirmText.getText().toString()));
    }
}
