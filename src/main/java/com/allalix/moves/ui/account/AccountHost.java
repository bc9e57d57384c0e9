package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.api.AuthResult;

import org.json.JSONObject;

/**
 * What the account fragments ask of the activity that hosts them. AccountFragment.onAttach
 * requires the activity to implement it.
 */
public interface AccountHost {

    void onCreateAccountClick();

    void onSignInClick();

    void onSignOutClick();

    /** The form was cancelled. */
    void onDismissed();

    void onChangeEmailClick();

    void onChangePasswordClick();

    void onChangeEmailCompleted();

    void onChangePasswordCompleted();

    void onExportDataClick();

    void onDeleteAccountClick();

    /** The password was checked, or is null for an account without one. */
    void onPasswordValidatedForDataDeletion(String password);

    void onSignInCompleted();

    /** The receiver gets RESULT_OK when the user accepts the conflict. */
    void onSignInConflict(JSONObject challengeData, ResultReceiver challengeReceiver);

    void onSignInError(JSONObject error);

    /** The password reset email was sent. */
    void onForgotPasswordClick();

    /** Opens the forgot-password form; the arguments may hold AccountFragment.EXTRA_EMAIL. */
    void onSimpleAccountRequested(Bundle accountArgs);

    void onCreateAccountCompleted();

    void onNetworkError();

    /** A server answer that no field of the form shows. */
    void handleResult(AuthResult result);
}
