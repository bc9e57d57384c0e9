/*
 * Base for the account screens: it sets the single-pane layout, fetches the AccountManager
 * singleton and turns on up navigation in the action bar. As AccountHost it throws
 * UnsupportedOperationException for most callbacks, so a subclass must override each one its
 * fragments can trigger. A few callbacks have working defaults: dismissal and the forgot-password
 * dialog finish the activity, network and AuthResult errors show a toast, and simple-account
 * requests open the forgot-password screen. showFragment puts a fragment into R.id.content unless
 * one with the given tag already exists.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.account.AccountHost;
import com.allalix.moves.ui.account.ForgotPasswordFragment;

import org.json.JSONObject;

public abstract class BaseAccountActivity extends MovesFragmentActivity implements AccountHost {

    private static final String TAG = LogHelper.tagFor(BaseAccountActivity.class);

    /**
     * Set in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected AccountManager account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses look up R.id.content and other views after super.onCreate, which depends on
        // this layout being set first.
        setContentView(R.layout.m_activity_singlepane);

        account = AccountManager.getInstance();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.m_ic_actionbar_dark);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    @Override
    public void onCreateAccountClick() {
        throw new UnsupportedOperationException("onCreateClick not handled");
    }

    @Override
    public void onSignInClick() {
        throw new UnsupportedOperationException("onSignInClick not handled");
    }

    @Override
    public void onSignOutClick() {
        throw new UnsupportedOperationException("onSignOutClick not handled");
    }

    @Override
    public void onDismissed() {
        finish();
    }

    @Override
    public void onChangeEmailCompleted() {
        throw new UnsupportedOperationException("onChangeEmailCompleted not handled");
    }

    @Override
    public void onChangePasswordCompleted() {
        throw new UnsupportedOperationException("onChangePasswordCompleted not handled");
    }

    @Override
    public void onExportDataClick() {
        throw new UnsupportedOperationException("onExportDataClick not handled");
    }

    @Override
    public void onDeleteAccountClick() {
        throw new UnsupportedOperationException("onDeleteAccountClick not handled");
    }

    @Override
    public void onPasswordValidatedForDataDeletion(String password) {
        throw new UnsupportedOperationException("onPasswordValidatedForDataDeletion not handled");
    }

    @Override
    public void onSignInCompleted() {
        throw new UnsupportedOperationException("onSignInCompleted not handled");
    }

    @Override
    public void onSignInConflict(JSONObject challengeData, ResultReceiver challengeReceiver) {
        throw new UnsupportedOperationException("onSignInConflict not handled");
    }

    @Override
    public void onSignInError(JSONObject error) {
        throw new UnsupportedOperationException("onSignInError not handled");
    }

    @Override
    public void onForgotPasswordClick() {
        String title = getString(R.string.m_account_forgot_password_send_dialog_title);
        String message = getString(R.string.m_account_forgot_password_send_dialog_message);
        String positiveButton = getString(R.string.m_dialog_button_ok);

        // The "forgotPassword" tag routes both the positive button and cancel of this dialog to
        // finish.
        AlertDialogFragment.newInstance(title, message, positiveButton, null, true, null)
                .show(getSupportFragmentManager(), "forgotPassword");
    }

    @Override
    public void onChangeEmailClick() {
        throw new UnsupportedOperationException("onChangeEmailClick not handled");
    }

    @Override
    public void onChangePasswordClick() {
        throw new UnsupportedOperationException("onChangePasswordClick not handled");
    }

    @Override
    public void onSimpleAccountRequested(Bundle accountArgs) {
        // Always opens the forgot-password fragment; the given arguments are passed through
        // unchanged.
        Intent intent = SimpleAccountActivity.newIntent(this, ForgotPasswordFragment.class, accountArgs);
        startActivity(intent);
    }

    @Override
    public void onCreateAccountCompleted() {
        throw new UnsupportedOperationException("onCreateAccountCompleted not handled");
    }

    @Override
    public void onNetworkError() {
        Toast.makeText(this, R.string.m_account_error_network, Toast.LENGTH_LONG).show();
    }

    @Override
    public void handleResult(AuthResult result) {
        // Prefers the message and falls back to the error id when the message is null or empty, so
        // a result with only an id still shows that id.
        String errorMessage = result.errorMessage;

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = result.errorId;
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Called when an account action has completed; does nothing by default.
     * @param messageRes Resource id of a string.
     */
    protected void onActionCompleted(int messageRes) {
    }

    /**
     * When a fragment with the tag already exists nothing changes, so a fragment found under its
     * tag is not replaced by a second one. The class is created by reflection and must have a
     * public no-argument constructor; any failure becomes an IllegalStateException.
     */
    protected void showFragment(String tag, Class fragmentClass, boolean addToStack) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);

        if (fragment == null) {
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("could not create fragment of class: " +
                        fragmentClass.getName());
            }

            FragmentTransaction tx = manager.beginTransaction();

            // Replace removes whatever fragment the container held before.
            tx.replace(R.id.content, fragment, tag);

            if (addToStack) {
                // With addToStack, Back pops this transaction and restores the previous fragment
                // instead of leaving the screen.
                tx.addToBackStack(null);
            }

            tx.commit();
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Cancelling the forgot-password dialog closes the screen; every other dialog tag goes to
        // the superclass.
        if ("forgotPassword".equals(dialog.getTag())) {
            finish();
        } else {
            super.onCancel(dialog);
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        if ("forgotPassword".equals(dialog.getTag())) {
            finish();
        } else {
            super.onPositive(dialog);
        }
    }
}
