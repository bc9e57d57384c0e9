/*
 * Handles a tap on the create-account button of the account creation prompt. It disables both
 * prompt buttons, logs the click, opens the account selector screen for a result, and then
 * dismisses the alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.phone.CreateAccountSelectorActivity;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AccountCreateClickListener implements View.OnClickListener {
    final AccountCreationPrompt owner;
    final Button primaryButton;
    final Button secondaryButton;
    final PromptControllerFragment fragment;
    final Context context;
    final Alert item;

    AccountCreateClickListener(AccountCreationPrompt owner,Button button1,Button button2,PromptControllerFragment fragment,Context context,
            Alert alert) {
        this.owner = owner;
        this.primaryButton = button1;
        this.secondaryButton = button2;
        this.fragment = fragment;
        this.context = context;
        this.item = alert;
    }

    @Override
    public void onClick(View view) {
        // Both buttons are disabled before anything else, so a second tap on either button cannot
        // start another action.
        this.owner.disableButtons(primaryButton, secondaryButton);
        TimingTracker.recordStep("accountCreation", "click", "createAccount");
        // Request code 4 is the value that AccountCreationPrompt.onActivityResult checks. If one
        // is changed without the other, the account-created alert is never added.
        fragment.startActivityForResult(new Intent(this.context, CreateAccountSelectorActivity.class), 4);
        fragment.dismissPrompt(item);
    }
}
