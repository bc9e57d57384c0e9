package com.allalix.moves.ui.prompt.actions;

import android.content.Context;

import com.allalix.moves.account.EmailVerificationResendTask;
import com.allalix.moves.api.AuthResult;

/**
 * Adds a success toast on top of the base task's result handling.
 */
final class ResendVerificationTask extends EmailVerificationResendTask {
    final Context context2;

    ResendVerificationTask(Context ctx, int error1, int error2, Context context2) {
        super(ctx, error1, error2);
        this.context2 = context2;
    }

    @Override
    protected void onPostExecute(Object r) {
        // The result is cast to AuthResult. Any other result type throws ClassCastException.
        handleResult((AuthResult) r);
    }

    @Override
    protected void handleResult(AuthResult result) {
        super.handleResult(result);
        // Base handling always runs first. A null or failed result shows no toast.
        if (result != null && result.success) {
            EmailVerificationPrompt.showResentToast(context2);
        }
    }
}
