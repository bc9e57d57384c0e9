/*
 * Handles the not-now button of the account creation prompt. It disables both buttons, logs a
 * notNow click, records an account-creation reminder mark on the shared CollectorState instance,
 * and dismisses the alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AccountNotNowClickListener implements View.OnClickListener {
    final AccountCreationPrompt owner;
    final Button primaryButton;
    final Button secondaryButton;
    final PromptControllerFragment fragment;
    final Alert item;

    AccountNotNowClickListener(AccountCreationPrompt owner,Button button1,Button button2,PromptControllerFragment fragment,Alert alert) {
        this.owner = owner;
        this.primaryButton = button1;
        this.secondaryButton = button2;
        this.fragment = fragment;
        this.item = alert;
    }

    @Override
    public void onClick(View view) {
        owner.disableButtons(primaryButton, secondaryButton);
        TimingTracker.recordStep("accountCreation", "click", "notNow");
        // The reminder mark is written to the CollectorState singleton, not to the prompt, and it
        // is made before the alert is dismissed on the next line.
        CollectorState.getInstance().markAccountCreateReminder();
        fragment.dismissPrompt(item);
    }
}
