/*
 * Drives the change-email form on top of the shared account form. setupListeners wires the email
 * listeners and sets the initial field visibility; the password watcher is attached only between
 * onResume and onPause. submit starts a ChangeEmailTask, whose result comes back through
 * handleChangeResponse. There, server error ids about the email or password become field errors,
 * success and unknown errors go to the host, and a null result is reported as a network error.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.LogHelper;

/**
 * Form for changing the account email. The password fields are shown only once the account email
 * has been confirmed; an unconfirmed email can be corrected without the password.
 */
public class ChangeEmailFragment extends AccountFormFragment {
    private static final boolean DEBUG = AppFlags.debugMode;
    private static final String TAG = LogHelper.tagFor(ChangeEmailFragment.class);

    /**
     * The listeners are created once per fragment, so the exact objects that were added can later
     * be removed.
     */
    private final View.OnFocusChangeListener emailFocusListener = new ChangeEmailFocusListener(this);
    private final TextWatcher passwordWatcher = new ChangeEmailPasswordWatcher(this);
    private final TextWatcher emailWatcher = new ChangeEmailEmailWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneButton.setText(R.string.m_action_button_change);
    }

    /**
     * Whether a password has been entered, or none is needed because the email is not confirmed yet.
     */
    protected boolean isPasswordProvided() {
        // For a confirmed account with an empty password field this is false. For an unconfirmed
        // account it is true whatever the field holds.
        return !accountManager.isVerified() || passwordField.getText().length() >= 1;
    }

    @Override
    protected void submit() {
        // On the serial executor, tasks run one at a time, so a second submit is queued behind the
        // first rather than running alongside it.
        new ChangeEmailTask(this, getActivity(), getEmail(), getPassword()).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns the check result as well as showing the error, so callers may act on it or ignore
     * it.
     */
    final boolean validateEmail() {
        if(!isEmailValid()) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called from ChangeEmailTask after the request. A null result means the task caught an
     * exception, including the authorization failure that signs the account out, and every such
     * case is reported as a network error.
     */
    void handleChangeResponse(final AuthResult result) {
        if(result != null) {
            if(result.success) {
                host.onChangeEmailCompleted();
            } else {
                final String errorId = result.errorId;
                // Comparing against the constant first means a null errorId falls through to
                // host.handleResult without throwing.
                if("email_already_exists".equals(errorId)) {
                    showFieldError(emailField, R.string.m_account_error_email_already_exists);
                } else if("invalid_email".equals(errorId)) {
                    showFieldError(emailField, R.string.m_account_error_invalid_email);
                } else if("incorrect_password".equals(errorId)) {
                    // The server asked for a password although the email is unconfirmed locally, so
                    // the hidden password fields must be revealed before the error is shown on
                    // them.
                    if(!accountManager.isVerified()) {
                        // the password fields were hidden; show them so a password can be entered
                        final FragmentActivity activity = getActivity();
                        if(activity != null) {
                            Toast.makeText(activity, R.string.m_account_change_email_already_confirmed, Toast.LENGTH_LONG).show();
                        }
                        // Revealing the fields also gives the password field the send action label
                        // and the editor action listener.
                        setPasswordFieldsVisible(true);
                    }
                    showFieldError(passwordField, R.string.m_account_error_invalid_password);
                } else {
                    // Any error id not handled above is left to the host to interpret.
                    host.handleResult(result);
                }
            }
        } else {
            host.onNetworkError();
        }
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        emailField.setOnFocusChangeListener(emailFocusListener);
        emailField.addTextChangedListener(emailWatcher);

        emailTitle.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        // The title is formatted with the account's current email as its argument.
        title.setText(getString(R.string.m_account_change_email_title, accountManager.getEmail()));

        // The initial visibility follows whether the current email is confirmed;
        // handleChangeResponse may reveal the fields later.
        setPasswordFieldsVisible(accountManager.isVerified());
    }

    /**
     * Whichever field ends the form gets the send action. That is the password field when it is
     * shown, and the email field when the password fields are hidden.
     */
    private void setPasswordFieldsVisible(boolean visible) {
        if(visible) {
            passwordField.setVisibility(View.VISIBLE);
            passwordTitle.setVisibility(View.VISIBLE);
            forgotPassword.setVisibility(View.VISIBLE);

            passwordField.setImeActionLabel(getString(
                    R.string.m_account_ime_action_change), EditorInfo.IME_ACTION_SEND);
            passwordField.setOnEditorActionListener(editorActionListener);
        } else {
            emailField.setImeActionLabel(getString(
                    R.string.m_account_ime_action_change), EditorInfo.IME_ACTION_SEND);
            emailField.setOnEditorActionListener(editorActionListener);

            passwordTitle.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            forgotPassword.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is added in onResume and removed in onPause. Adding it again without
        // removing it would register a duplicate that fires twice per edit.
        passwordField.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void onPause() {
        passwordField.removeTextChangedListener(passwordWatcher);
        super.onPause();
    }
}
