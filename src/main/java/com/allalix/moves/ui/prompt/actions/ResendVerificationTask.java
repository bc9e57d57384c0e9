package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.widget.Toast;

import com.allalix.moves.account.EmailVerificationResendTask;
import com.allalix.moves.api.AuthResult;

/**
 * Adds a success toast, and the failure message (error2) in place of the base task's general
 * one, on top of the base task's result handling.
 */
final class ResendVerificationTask extends EmailVerificationResendTask {
    final Context context2;
    final int failureMessage;

    ResendVerificationTask(Context ctx, int error1, int error2, Context context2) {
        // The base toasts only its general message, so it is left to show that for a null result.
        super(ctx, error1, 0);
        this.context2 = context2;
        this.failureMessage = error2;
    }

    @Override
    protected void handleResult(AuthResult result) {
        super.handleResult(result);
        // Base handling always runs first; it alone handles a null result.
        if (result != null && result.success) {
            EmailVerificationPrompt.showResentToast(context2);
        } else if (result != null && failureMessage > 0) {
            Toast.makeText(context2, failureMessage, Toast.LENGTH_LONG).show();
        }
    }
}
