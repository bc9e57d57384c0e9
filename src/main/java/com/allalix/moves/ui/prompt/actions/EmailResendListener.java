/*
 * Resend handler for the email verification prompt. It disables both buttons, dismisses the
 * prompt, and passes the controller's context to EmailVerificationPrompt.resendVerificationEmail,
 * which starts the resend task.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class EmailResendListener implements View.OnClickListener {
    final EmailVerificationPrompt owner;
    final TextView action, close;
    final PromptControllerFragment controller;
    final Alert prompt;

    EmailResendListener(
            EmailVerificationPrompt owner, TextView action, TextView close,
            PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.action = action;
        this.close = close;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        action.setEnabled(false);
        close.setEnabled(false);
        controller.dismissPrompt(prompt);
        // The prompt is already dismissed when the task starts; ResendVerificationTask adds its
        // own toasts for the outcome.
        EmailVerificationPrompt.resendVerificationEmail(controller.getContext());
    }
}
