/*
 * Turns the shared account form into a password-reset request: it hides the password parts,
 * relabels done to send an email, and prefills the email from the activity's EXTRA_EMAIL extra or,
 * failing that, the signed-in account. The send button is enabled whenever the email field is
 * non-empty, tracked by a text watcher attached between onStart and onStop. submit runs a
 * ForgotPasswordTask, whose result comes back to handleResult.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.ui.text.SimpleTextWatcher;

public class ForgotPasswordFragment extends AccountFormFragment {
    
    private final SimpleTextWatcher textWatcher = new ForgotPasswordTextWatcher(this);
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        passwordField.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.GONE);
        microcopy.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        emailTitle.setVisibility(View.VISIBLE);
        // The keyboard's send action reaches submit through the shared editor action listener,
        // which checks that done is enabled.
        emailField.setImeActionLabel(getString(R.string.m_account_ime_action_send), EditorInfo.IME_ACTION_SEND);
        emailField.setHint(null);
        emailField.setOnEditorActionListener(editorActionListener);
        doneButton.setText(R.string.m_account_action_send_email);
        title.setText(R.string.m_account_forgot_password_form_title);
        emailTitle.setText(R.string.m_account_forgot_password_email_title);
        // The extra wins over the account's email; an empty extra counts as absent.
        String initialEmail = getActivity().getIntent().getStringExtra(EXTRA_EMAIL);
        if (!TextUtils.isEmpty(initialEmail)) {
            emailField.setText(initialEmail);
        }
        else {
            if (accountManager.isSignedIn()) {
                emailField.setText(accountManager.getEmail());
            }
        }
        // Needed because the watcher is attached only later, in onStart, so prefilled text would
        // otherwise leave the button disabled.
        updateSendButton(getEmail());
    }
    
    @Override
    public void onStart() {
        super.onStart();
        emailField.addTextChangedListener(textWatcher);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        emailField.removeTextChangedListener(textWatcher);
    }

    /* (non-Javadoc)
     * @see com.allalix.moves.ui.account.AccountFormFragment#submit()
     */
    @Override
    protected void submit() {
        ForgotPasswordTask task = new ForgotPasswordTask(this, getActivity(), getEmail());
        // SERIAL_EXECUTOR runs this only after any earlier task queued on it has finished.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    /**
     * Only length matters, e.g. a single character enables the button; the email's format is not
     * checked here.
     */
    void updateSendButton(CharSequence s) {
        if (s.length() >= 1) {
            doneButton.setEnabled(true);
        }
        else {
            doneButton.setEnabled(false);
        }
    }

    void handleResult(AuthResult authResult) {
        // null is what runRequest returns after a caught parse, i/o or unauthorized failure, and
        // all of them are shown as a network error.
        if (authResult == null) {
            host.onNetworkError();
        }
        else {
            if (authResult.success) {
                host.onForgotPasswordClick();
            }
            else {
                String errorId = authResult.errorId;
                // invalid_email is shown on the field; any other error id goes to the host.
                if ("invalid_email".equals(errorId)) {
                    showFieldError(emailField, R.string.m_account_error_invalid_email);
                }
                else {                    
                    host.handleResult(authResult);
                }
            }
        }
    }
    
}
