/*
 * Reuses the create-account form for changing the password. setupListeners hides the email field,
 * shows the current, new and repeated password fields, and moves the send action to the repeated
 * field. The inherited strength watcher moves from the current password to the new one through
 * addWatchers and removeWatchers. formWatcher re-checks isFormValid on every edit of any of the
 * three fields. submit checks locally that the new entries match and differ from the account email
 * before starting a ChangePasswordTask, whose result returns through handleChangeResponse.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.LogHelper;

/**
 * Password change fragment
 */
public class ChangePasswordFragment extends CreateAccountFragment {
    private static final boolean DEBUG = AppFlags.debugMode;
    private static final String TAG2 = LogHelper.tagFor(ChangePasswordFragment.class);

    private final TextWatcher formWatcher = new ChangePasswordWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneButton.setText(R.string.m_action_button_change);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        newPasswordField.setVisibility(View.VISIBLE);
        newPasswordAgainField.setVisibility(View.VISIBLE);
        forgotPassword.setVisibility(View.VISIBLE);
        // The current password field now moves on to the next field instead of sending the form.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField.setImeActionLabel(getString(R.string.m_account_ime_action_next),
                        EditorInfo.IME_ACTION_NEXT);
        emailField.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.VISIBLE);
        passwordTitle.setText(R.string.m_account_change_password_password_title);
        microcopy.setVisibility(View.VISIBLE);

        newPasswordTitle.setVisibility(View.VISIBLE);
        // Clearing the inherited focus listener stops create-account microcopy updates and
        // validation when the current password loses focus. Clearing its editor action leaves
        // submission to the repeated field only.
        passwordField.setOnFocusChangeListener(null);
        passwordField.setOnEditorActionListener(null);
        newPasswordAgainField.setOnFocusChangeListener(null);

        newPasswordAgainField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        newPasswordAgainField.setImeActionLabel(getString(R.string.m_account_ime_action_change),
                EditorInfo.IME_ACTION_SEND);
        newPasswordAgainField.setOnEditorActionListener(editorActionListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the create-account default text, and replaces it.
        microcopy.setText(R.string.m_account_microcopy_account_password_empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The inherited onStart and onStop call this pair. The strength watcher follows the new
     * password, and the email watcher is never attached because the email field is hidden.
     */
    @Override
    protected void addWatchers() {
        newPasswordField.addTextChangedListener(passwordWatcher);
    }

    @Override
    protected void removeWatchers() {
        newPasswordField.removeTextChangedListener(passwordWatcher);
    }

    @Override
    protected boolean isFormValid() {
        // Only emptiness and lengths are checked here. For example, a current password "x", a new
        // password "abcdef" and a repeat "abcdeg" pass; the mismatch is caught only in submit.
        return !TextUtils.isEmpty(passwordField.getText())
                && (newPasswordField.getText().length() >= 6)
                && newPasswordAgainField.getText().length() >= 6;
    }

    @Override
    protected void submit() {
        // When the entries differ, the mismatch error is set on both new-password fields.
        if(newPasswordField.getText().toString().equals(
                newPasswordAgainField.getText().toString())) {
            // the new password must not be the account's email
            if(accountManager.getEmail().equals(newPasswordField.getText().toString())) {
                newPasswordField.setError(getString(R.string.m_account_error_invalid_password));
            } else {
                new ChangePasswordTask(this, getActivity(), passwordField.getText().toString(),
                        newPasswordField.getText().toString()).executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            newPasswordAgainField.setError(getString(R.string.m_account_error_passwords_dont_match));
            showFieldError(newPasswordField, R.string.m_account_error_passwords_dont_match);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // formWatcher is attached in onResume and removed in onPause, so each field holds it once
        // while the fragment is resumed.
        passwordField.addTextChangedListener(formWatcher);
        newPasswordField.addTextChangedListener(formWatcher);
        newPasswordAgainField.addTextChangedListener(formWatcher);
    }

    @Override
    public void onPause() {
        passwordField.removeTextChangedListener(formWatcher);
        newPasswordField.removeTextChangedListener(formWatcher);
        newPasswordAgainField.removeTextChangedListener(formWatcher);
        super.onPause();
    }

    /**
     * A null result means ChangePasswordTask caught an exception, including the authorization
     * failure that signs the account out.
     */
    void handleChangeResponse(final AuthResult result) {
        if(result != null) {
            if(result.success) {
                host.onChangePasswordCompleted();
            } else {
                final String errorId = result.errorId;
                // Only a wrong current password maps to a field error; every other error id goes
                // to the host.
                if("incorrect_password".equals(errorId)) {
                    showFieldError(passwordField, R.string.m_account_error_invalid_password);
                } else {
                    host.handleResult(result);
                }
            }
        } else {
            host.onNetworkError();
        }
    }
}
