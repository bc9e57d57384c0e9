/*
 * Turns the shared account form into a password sign-in: done is enabled only while the email is
 * valid and the password non-empty, rechecked on every edit by a text watcher attached between
 * onResume and onPause. Leaving the email field flags an invalid address. submit locks every
 * input, builds a password sign-in request and runs a SignInTask, whose callbacks each unlock the
 * form and report to the host; on a conflict the host also receives resultReceiver.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.account.SignInRequest;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.text.SimpleTextWatcher;

public class SignInFragment extends AccountFormFragment {
    
    static final String TAG = LogHelper.tagFor(SignInFragment.class);
    static final boolean DEBUG = AppFlags.debugMode;
    
    /**
     * Handed to the host with a sign-in conflict; results sent to it are delivered through the
     * given SafeHandler.
     */
    final ResultReceiver resultReceiver = new SignInResultReceiver(this, new SafeHandler());
    private final View.OnFocusChangeListener emailFocusListener = new EmailFocusListener(this);
    private final SimpleTextWatcher textWatcher = new SignInTextWatcher(this);
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailTitle.setVisibility(View.GONE);
        passwordTitle.setVisibility(View.GONE);
        doneButton.setText(R.string.m_action_button_signin);
        forgotPassword.setVisibility(View.VISIBLE);
        forgotPassword.setText(R.string.m_account_action_forgot_password);
        // Replaces the listener the base class set in setupListeners, so clicks take the sign-in
        // version.
        forgotPassword.setOnClickListener(new SignInForgotPasswordClickListener(this));
        emailField.setOnFocusChangeListener(emailFocusListener);
    }
    
    /* (non-Javadoc)
     * @see com.allalix.moves.ui.account.AccountFormFragment#setupListeners()
     */
    @Override
    protected void setupListeners() {
        super.setupListeners();
        // Runs inside onCreateView after super has attached the shared editor listener, so the
        // keyboard's sign-in action submits.
        passwordField.setImeActionLabel(getString(R.string.m_account_action_signin), EditorInfo.IME_ACTION_SEND);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        // The initial state comes from the current text, since the watcher fires only on later
        // edits.
        doneButton.setEnabled(isFormValid());
    }
    
    @Override
    public void onPause() {
        emailField.removeTextChangedListener(textWatcher);
        passwordField.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    /* (non-Javadoc)
     * @see com.allalix.moves.ui.account.AccountFormFragment#isFormValid()
     */
    @Override
    protected boolean isFormValid() {
        return isEmailValid() && hasPassword();
    }
    
    /* (non-Javadoc)
     * @see com.allalix.moves.ui.account.AccountFormFragment#submit()
     */
    @Override
    protected void submit() {
        signIn(false);
    }
    
    /**
     * Locks the form before the task starts; every SignInTask callback calls unlockForm, so the
     * form reopens whatever the outcome.
     */
    void signIn(boolean saveSession) {
        String email = getEmail();
        FragmentActivity activity = getActivity();
        lockForm();
        SignInRequest req = com.allalix.moves.account.SignInTask.createPasswordRequest(email, getPassword(), saveSession);
        SignInTask task = new SignInTask(this, activity, req);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    /**
     * Disables the inputs too, so the email and password can't change while a request is running.
     */
    private void lockForm() {
        progressBar.setVisibility(View.VISIBLE);
        microcopy.setVisibility(View.GONE);
        cancelButton.setEnabled(false);
        doneButton.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        forgotPassword.setEnabled(false);
    }
    
    final void unlockForm() {
        progressBar.setVisibility(View.GONE);
        microcopy.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);
        doneButton.setEnabled(true);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        forgotPassword.setEnabled(true);
    }
    
    private boolean hasPassword() {
        // Any single character counts, e.g. a one-character password is enough for done.
        return getPassword().length() >= 1;
    }
    
    /**
     * Shows the error but leaves focus alone; returns false for any text TextHelpers rejects.
     */
    final boolean validateEmail() {
        boolean validated = true;
        if (!isEmailValid()) {
            emailField.setError(getString(R.string.m_account_error_invalid_email));
            validated = false;
        }
        return validated;
    }
    
}
