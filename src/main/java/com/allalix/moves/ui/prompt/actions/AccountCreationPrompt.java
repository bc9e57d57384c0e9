/*
 * Shows a two-button dialog that asks the user to create an account. bindView starts the
 * accountCreation timing session, logs an impression and fills in the message from the alert. It
 * then wires the create and not-now buttons to their listeners, and both listeners call
 * disableButtons. When the account screen opened by the create button returns with request code 4
 * and RESULT_OK, onActivityResult queues an account-created alert on the controller.
 */
package com.allalix.moves.ui.prompt.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptDialogView;

public class AccountCreationPrompt extends PromptPart<PromptDialogView> {

    @Override
    public PromptDialogView createView(Context context) {
        return new PromptDialogView(context);
    }

    @Override
    public void bindView(PromptControllerFragment fragment, Alert item, PromptDialogView view) {
        Context context = fragment.getContext();
        TextView messageView = view.getMessageView();
        Button positiveButton = view.getPrimaryButton();
        Button negativeButton = view.getSecondaryButton();

        // The session starts before the impression step is recorded. The click steps recorded
        // later by both listeners use the same accountCreation name.
        TimingTracker.startSession("accountCreation");
        TimingTracker.recordStep("accountCreation", "impression", "prompt");

        messageView.setText(item.message);

        positiveButton.setText(R.string.m_account_action_create);

        // The listener is given the context fetched from the fragment during binding, not at click
        // time.
        positiveButton.setOnClickListener(new AccountCreateClickListener(this, positiveButton, negativeButton, fragment, context, item));

        negativeButton.setText(R.string.m_account_action_not_now);

        negativeButton.setOnClickListener(new AccountNotNowClickListener(this, positiveButton, negativeButton, fragment, item));
    }

    @Override
    public void onActivityResult(PromptControllerFragment ctrl, int requestCode, int resultCode, Intent data) {
        /**
         * An account creation activity returned. The outcome of this is either a success, in which
         * case we should show an "account created" prompt, or not.
         */
        if (4 == requestCode && Activity.RESULT_OK == resultCode) {
            // Any other request code, or a cancelled result, adds nothing. For example,
            // requestCode 4 with RESULT_CANCELED leaves the prompt list unchanged.
            ctrl.addPrompt(AlertFactory.accountCreatedAlert());
        }
    }

    /**
     * Both listeners call this, so after a tap on either button neither button can be pressed
     * again.
     */
    final void disableButtons(Button button1, Button button2) {
        button1.setEnabled(false);
        button2.setEnabled(false);
    }
}
