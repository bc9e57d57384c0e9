/*
 * Hosts the sign-in fragment and turns the outcomes it reports into dialogs or an activity result.
 * A sign-in error shows a dialog with only an OK button, whose message is chosen from the server's
 * "error" code. A conflict shows a confirm dialog that carries the caller's ResultReceiver in its
 * arguments; confirming it sends RESULT_OK to that receiver. A completed sign-in ends the activity
 * with RESULT_OK.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.account.SignInFragment;

import org.json.JSONObject;

public class SignInActivity extends BaseAccountActivity {

    /**
     * Debug logging is on only when the app's debug flag is set.
     */
    private static final boolean debugLogging = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(SignInActivity.class);

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment("signInFragment", SignInFragment.class, false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    @Override
    public void onSignInConflict(JSONObject serverError, ResultReceiver callback) {
        // The callback travels in the dialog arguments so it survives dialog recreation.
        // onPositive reads it back under the same "callback" key.
        Bundle fragmentArgs = new Bundle(1);
        fragmentArgs.putParcelable("callback", callback);

        // The tag must match the one checked in onPositive. Cancelling sends nothing to the
        // callback.
        AlertDialogFragment.newInstance(
            null, conflictDialogMessage(serverError),
            getString(R.string.m_account_signin_conflict_positive_button),
            getString(R.string.m_dialog_button_cancel), false, fragmentArgs)
        .show(getSupportFragmentManager(), "alertConflictFragment");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // an entry keeps the saved state from being empty, a workaround for a framework bug

        bundle.putString("WORKAROUND_FOR_BUG_19917", "WORKAROUND_FOR_BUG_19917");

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onSignInError(JSONObject serverError) {
        // onPositive does not handle the "alertErrorFragment" tag, so pressing OK triggers nothing
        // here.
        AlertDialogFragment.newInstance(
            errorDialogTitle(serverError), errorDialogMessage(serverError),
            getString(R.string.m_dialog_button_ok), null, true, null)
        .show(getSupportFragmentManager(), "alertErrorFragment");
    }

    @Override
    public void onSignInCompleted() {
        setResult(RESULT_OK);
        finish();
    }

    // private implementation

    private String errorDialogTitle(JSONObject serverError) {
        // Every error gets the same title; serverError is not consulted.
        return getString(R.string.m_account_signin_error_dialog_title);
    }

    private String errorDialogMessage(JSONObject serverError) {
        // optString returns an empty string when the key is missing, so a missing code falls
        // through to the generic sign-in message.
        String errorCode = serverError.optString("error");

        if ("email_not_found".equals(errorCode)) {
            return getString(R.string.m_account_error_bad_email);
        }
        if ("too_many_attempts".equals(errorCode)) {
            return getString(R.string.m_account_error_too_many_attempts);
        }
        if ("incorrect_password".equals(errorCode)) {
            return getString(R.string.m_account_error_bad_email);
        }

        return getString(R.string.m_account_error_signin_other);
    }

    private String conflictDialogMessage(JSONObject serverError) {
        // The device string comes from "model", with "unrecognized" as the fallback. Both a
        // missing key and a literal "unrecognized" get the localized unknown-device text, while
        // "X1" is inserted into the message as is.
        String deviceId = serverError.optString("model", "unrecognized");
        return getString(
            R.string.m_account_signin_conflict_dialog_message, 
            ("unrecognized".equals(deviceId)) 
                ? getString(R.string.m_general_device_model_unrecognized) 
                : deviceId
        );
    }

    // dialog confirmation handler

    @Override
    public void onPositive(DialogFragment dialog) {
        String fragmentTag = dialog.getTag();

        // Only the conflict dialog acts on confirmation; a positive press on any other tag is
        // ignored.
        if ("alertConflictFragment".equals(fragmentTag)) {
            if (debugLogging) {
                LogHelper.logDebug(logTag, "conflict confirmed, sending result");
            }

            Bundle retrieveArgs = dialog.getArguments();
            ((ResultReceiver) retrieveArgs.getParcelable("callback")).send(RESULT_OK, Bundle.EMPTY);
        } 
    }
    
}
