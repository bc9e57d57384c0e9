/*
 * Records the email sign-up click for timing and opens the email account form for a result. The
 * selector activity receives that result under its email request code.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.view.View;

import com.allalix.moves.log.TimingTracker;

class EmailAccountClickListener implements View.OnClickListener {
    final CreateAccountSelectorActivity activity;

    EmailAccountClickListener(CreateAccountSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("accountCreation", "click", "emailCreateAccount");
        this.activity.startActivityForResult(new Intent(this.activity, CreateAccountActivity.class), CreateAccountSelectorActivity.REQUEST_EMAIL_CREATE_ACCOUNT);
    }
}
