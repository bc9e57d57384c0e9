/*
 * Records the Facebook sign-up click and opens the Facebook account screen for a result. The
 * selector activity receives that result under its Facebook request code.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.allalix.moves.log.TimingTracker;

class FacebookAccountClickListener implements View.OnClickListener {
    final CreateAccountSelectorActivity activity;

    FacebookAccountClickListener(CreateAccountSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("accountCreation", "click", "fbCreateAccount");
        this.activity.startActivityForResult(CreateFbAccountActivity.createIntent(null, "accountCreation"), CreateAccountSelectorActivity.REQUEST_FACEBOOK_CREATE_ACCOUNT);
    }
}
