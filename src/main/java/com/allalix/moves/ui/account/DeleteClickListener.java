/*
 * Starts account deletion: the clicked button is hidden and the progress bar shown, so it cannot
 * be pressed again until DeleteAccountCallback restores it.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteClickListener
        implements View.OnClickListener {

    final DeleteAccountFragment fragment;

    DeleteClickListener(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.deleteAccount();
    }
}
