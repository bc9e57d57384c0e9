/*
 * Builds the create-account form on the shared account form. The email and password fields share
 * one focus listener, which updates the microcopy and validates each field when it loses focus.
 * Text watchers are added in onStart and removed in onStop. showPasswordStrength turns a level
 * from 0 to 4 into a coloured, bold message. submit locks the form and queues account creation;
 * unlockForm restores it. Subclasses change which fields are watched and wired by overriding
 * addWatchers, removeWatchers and setupListeners.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountCreationTask;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.TextHelpers;

public class CreateAccountFragment extends AccountFormFragment {

    static final String TAG = LogHelper.tagFor(CreateAccountFragment.class);

    protected PasswordWebView strengthView;

    /**
     * Main-thread handler that the strength page's scores are posted to.
     */
    final Handler handler = new SafeHandler();

    /**
     * Shared by every showPasswordStrength call and cleared at the start of each, so calls must
     * not overlap.
     */
    protected StringBuilder messageBuilder = new StringBuilder();
    protected final View.OnFocusChangeListener focusListener = new AccountFormFocusListener(this);
    /**
     * Protected so that a subclass can attach this watcher to a different field.
     */
    protected final TextWatcher passwordWatcher = new PasswordTextWatcher(this);
    private final TextWatcher emailWatcher = new ValidationTextWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strengthView = new PasswordWebView(this);
        strengthView.setVisibility(View.GONE);
        doneButton.setText(R.string.m_action_button_create);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        valueProp.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * A password equal to the email is rejected whatever its length. Otherwise "abc12" fails with
     * 5 characters, and "abc123" passes.
     */
    protected boolean isPasswordAcceptable() {
        return !emailField.getText().toString().equals(passwordField.getText().toString())
                && (passwordField.getText().length() >= 6);
    }

    @Override
    protected boolean isFormValid() {
        return isPasswordAcceptable() && isEmailValid();
    }

    /**
     * Checks only that the password is valid UTF-8. The length and email rules live in
     * isPasswordAcceptable and drive the done button instead.
     */
    final boolean validatePassword() {
        if(!TextHelpers.isValidUtf8(getPassword())) {
            showFieldError(passwordField, R.string.m_account_error_invalid_password);
            return false;
        } else {
            return true;
        }
    }

    final boolean validateEmail() {
        if(!isEmailValid()) {
            showFieldError(emailField, R.string.m_account_error_invalid_email);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void submit() {
        // Buttons and fields are disabled before the task is queued, so the form cannot be
        // submitted a second time while the request is pending.
        lockForm();
        new CreateAccountCallback(this,
                AccountCreationTask.emailCredentials(emailField.getText().toString(), passwordField.getText().toString())).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR);
    }

    private void lockForm() {
        setButtonsEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        showProgress();
    }

    /**
     * Reverses each step of lockForm, so the two methods must be kept in step.
     */
    final void unlockForm() {
        setButtonsEnabled(true);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        hideProgress();
    }

    /**
     * Only gaining focus changes the text; losing focus leaves the microcopy as it is. With 6 or
     * more characters in the password field, the current length is passed on to
     * showPasswordStrength.
     */
    protected void updateMicrocopy(final View v, final boolean hasFocus) {
        if(hasFocus) {
            if(v == emailField) {
                microcopy.setText(getString(R.string.m_account_microcopy_account_create_default));
            } else if(v == passwordField) {
                final int length = passwordField.getText().length();
                if(length < 6) {
                    microcopy.setText(getString(R.string.m_account_microcopy_account_password_empty));
                } else {
                    showPasswordStrength(length);
                }
            }
        }
    }

    /**
     * Shows the given password strength level in the microcopy view.
     * @param strength [0-4], -1 leaves the microcopy unchanged
     */
    final void showPasswordStrength(final int strength) {
        // The builder is reset and the prefix written before the switch. So the early returns for
        // -1 and for out-of-range values leave the view untouched, with the builder holding just
        // the prefix.
        messageBuilder.setLength(0);
        messageBuilder.append(getString(R.string.m_account_microcopy_account_password_prefix))
                .append(" ");
        String msg;
        int color;
        switch(strength) {
            case -1:
                return;
            case 0:
                msg = getString(R.string.m_account_microcopy_account_password_s0);
                color = getResources().getColor(R.color.m_account_password_strength0);
                break;
            case 1:
                msg = getString(R.string.m_account_microcopy_account_password_s1);
                color = getResources().getColor(R.color.m_account_password_strength1);
                break;
            case 2:
                msg = getString(R.string.m_account_microcopy_account_password_s2);
                color = getResources().getColor(R.color.m_account_password_strength2);
                break;
            case 3:
                msg = getString(R.string.m_account_microcopy_account_password_s3);
                color = getResources().getColor(R.color.m_account_password_strength3);
                break;
            case 4:
                msg = getString(R.string.m_account_microcopy_account_password_s4);
                color = getResources().getColor(R.color.m_account_password_strength4);
                break;
            default:
                LogHelper.logWarning(TAG, "unexpected password strength: " + strength);
                return;
        }
        // The spans cover only the level text after the prefix and its space. For example, a
        // 9-character prefix gives start 10, and end is 10 plus the length of the level text.
        final int start = messageBuilder.length();
        messageBuilder.append(msg);
        final int end = messageBuilder.length();
        SpannableString content = new SpannableString(messageBuilder.toString());
        content.setSpan(new ForegroundColorSpan(color), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // also switch font style
        content.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        microcopy.setText(content);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        microcopy.setVisibility(View.VISIBLE);
        // Both fields share one listener, which tells them apart by identity.
        emailField.setOnFocusChangeListener(focusListener);
        passwordField.setOnFocusChangeListener(focusListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // addWatchers is paired with removeWatchers in onStop, so each watcher is registered once
        // per start and never stacks.
        addWatchers();
        showMicrocopy(R.string.m_account_microcopy_account_create_default);
        // Each visible session starts with the cursor on the email field.
        emailField.requestFocus();
    }

    protected void addWatchers() {
        emailField.addTextChangedListener(emailWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
    }

    protected void removeWatchers() {
        emailField.removeTextChangedListener(emailWatcher);
        passwordField.removeTextChangedListener(passwordWatcher);
    }

    @Override
    public void onStop() {
        // The watchers are removed before super.onStop, so they cannot fire after the fragment has
        // stopped.
        removeWatchers();
        super.onStop();
    }
}
