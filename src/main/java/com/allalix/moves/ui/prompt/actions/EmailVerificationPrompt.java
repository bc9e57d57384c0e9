/*
 * Builds and wires the email verification prompt. createView supplies a PromptMessageView, and
 * bindView casts the view it gets back to that type. Binding shows the alert's message, labels the
 * action button as resend, and attaches the resend and close listeners, which share the same two
 * buttons. resendVerificationEmail and showResentToast are package helpers called by the resend
 * listener and by ResendVerificationTask.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.account.EmailVerificationResendTask;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptMessageView;

public class EmailVerificationPrompt extends PromptPart {
    @Override
    public View createView(Context ctx) {
        return createEmailMessageView(ctx);
    }

    @Override
    public void bindView(PromptControllerFragment prompter, Alert prompt, View view) {
        // The cast throws ClassCastException if the view did not come from createView.
        bindEmailMessage(prompter, prompt, (PromptMessageView) view);
    }

    public PromptMessageView createEmailMessageView(Context ctx) {
        return new PromptMessageView(ctx);
    }

    public void bindEmailMessage(
            PromptControllerFragment controller, Alert prompt, PromptMessageView view) {
        TextView message = view.getMessageText();
        TextView close = view.getCloseButton();
        TextView action = view.getActionButton();

        message.setText(prompt.message);
        // The action button is always shown; the close button is shown only for a dismissable
        // alert and is otherwise GONE, taking no space in the layout.
        view.setButtonsVisibility(View.VISIBLE, prompt.dismissable ? View.VISIBLE : View.GONE);
        action.setText(R.string.m_alert_bar_action_resend);
        action.setOnClickListener(
                new EmailResendListener(this, action, close, controller, prompt));
        close.setOnClickListener(
                new EmailCloseListener(this, action, close, controller, prompt));
    }

    static void resendVerificationEmail(Context ctx) {
        // One context serves both as the task's context and as the context for its toasts; the two
        // error strings go into the null-result and failure slots.
        EmailVerificationResendTask task = new ResendVerificationTask(
                ctx,
                R.string.m_account_email_verification_resent_error_general,
                R.string.m_account_email_verification_resent_error_no_email,
                ctx);
        task.execute();
    }

    static void showResentToast(Context ctx) {
        AccountManager manager = AccountManager.getInstance();
        // The toast text is filled with the email address AccountManager holds at the moment it is
        // shown.
        Toast.makeText(ctx,
                ctx.getString(R.string.m_account_email_verification_resent_dialog_msg,
                        manager.getEmail()), Toast.LENGTH_SHORT).show();
    }
}
