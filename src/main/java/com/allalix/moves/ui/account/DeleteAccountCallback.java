/*
 * Receives the outcome of checking the entered password before account deletion. Every outcome
 * hides the progress bar and shows the delete button again, undoing DeleteClickListener. Only a
 * valid password goes on to the host, carrying the password; a wrong one is shown on the confirm
 * field and a failed check as a network error.
 */
package com.allalix.moves.ui.account;

import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.account.PasswordValidationListener;

class DeleteAccountCallback
        implements PasswordValidationListener {

    final DeleteAccountFragment fragment;
    /**
     * Kept from the moment of the click, so the host gets the text that was checked even if the
     * field changed since.
     */
    final String password;

    DeleteAccountCallback(DeleteAccountFragment fragment, String password) {
        this.fragment = fragment;
        this.password = password;
    }

    @Override
    public void onPasswordValid() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.deleteButton.setVisibility(View.VISIBLE);
        fragment.host.onPasswordValidatedForDataDeletion(password);
    }

    @Override
    public void onIncorrectPassword() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.deleteButton.setVisibility(View.VISIBLE);
        fragment.confirmText.setError(
                fragment.getString(R.string.m_account_delete_error_password));
    }

    @Override
    public void onValidationError() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.deleteButton.setVisibility(View.VISIBLE);
        fragment.host.onNetworkError();
    }
}
