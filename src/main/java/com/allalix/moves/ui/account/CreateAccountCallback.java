/*
 * Receives each result of an account creation request made with the given credentials and maps it
 * onto CreateAccountFragment. Success and network failure go to the fragment's host, email and
 * password problems are shown on the matching form field, and the remaining error goes to
 * onErrorCode. Each handler ends with unlockForm, after its message is shown.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountCreationTask;
import com.allalix.moves.account.CredentialsRequest;
import com.allalix.moves.api.AuthResult;

/**
 * Handles the outcomes of creating an account. Every outcome unlocks the form again.
 */
class CreateAccountCallback
        extends AccountCreationTask {

    final CreateAccountFragment fragment;

    CreateAccountCallback(CreateAccountFragment fragment,
            CredentialsRequest credentials) {
        super(credentials);
        this.fragment = fragment;
    }

    @Override
    protected void onSuccess(AuthResult authResult) {
        fragment.host.onCreateAccountCompleted();
        fragment.unlockForm();
    }

    @Override
    protected void onUserAlreadyHasEmail() {
        // This case belongs to no single field, so it is reported through onErrorCode rather than
        // showFieldError.
        fragment.onErrorCode(R.string.m_account_error_already_has_email);
        fragment.unlockForm();
    }

    @Override
    protected void onEmailExists() {
        fragment.showFieldError(fragment.emailField,
                R.string.m_account_error_email_already_exists, true);
        fragment.unlockForm();
    }

    @Override
    protected void onInvalidEmail() {
        fragment.showFieldError(fragment.emailField,
                R.string.m_account_error_invalid_email, true);
        fragment.unlockForm();
    }

    @Override
    protected void onInvalidPassword() {
        fragment.showFieldError(fragment.passwordField,
                R.string.m_account_error_invalid_password, true);
        fragment.unlockForm();
    }

    @Override
    protected void onFailure() {
        fragment.host.onNetworkError();
        fragment.unlockForm();
    }
}
