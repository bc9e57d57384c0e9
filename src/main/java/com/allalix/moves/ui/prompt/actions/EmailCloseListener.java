/*
 * Close handler for the email verification prompt. It disables both of the prompt's buttons,
 * dismisses the prompt through the controller, and then starts the account sync service from the
 * controller's context.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.util.Intents;

class EmailCloseListener implements View.OnClickListener {
    final EmailVerificationPrompt owner;
    final TextView action, close;
    final PromptControllerFragment controller;
    final Alert prompt;

    EmailCloseListener(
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
        // Both buttons are disabled together so the resend action cannot also fire once closing
        // has begun.
        action.setEnabled(false);
        close.setEnabled(false);

        controller.dismissPrompt(prompt);

        Context ctx = controller.getContext();
        ctx.startService(Intents.accountSyncIntent(ctx));
    }
}
