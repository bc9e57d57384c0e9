package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.widget.Toast;

import com.allalix.moves.account.EmailVerificationResendTask;
import com.allalix.moves.api.AuthResult;

/**
 * Adds a success toast, and the failure message (showErrorOnFailure) in place of the base task's general
 * one, on top of the base task's result handling.
 */
final class ResendVerificationTask extends EmailVerificationResendTask {
    final Context toastContext;
    final int failureMessage;

    ResendVerificationTask(Context ctx, int showErrorOnNull, int showErrorOnFailure, Context toastContext) {
        // The base toasts only its general message, so it is left to show that for a null result.
        super(ctx, showErrorOnNull, 0);
        this.toastContext = toastContext;
        this.failureMessage = showErrorOnFailure;
    }

    @Override
    protected void handleResult(AuthResult result) {
        super.handleResult(result);
        // Base handling always runs first; it alone handles a null result.
        if (result != null && result.success) {
            EmailVerificationPrompt.showResentToast(toastContext);
        } else if (result != null && failureMessage > 0) {
            Toast.makeText(toastContext, failureMessage, Toast.LENGTH_LONG).show();
        }
    }
}
