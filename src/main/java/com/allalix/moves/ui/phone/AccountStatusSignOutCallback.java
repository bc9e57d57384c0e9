/*
 * Reacts to the end of a sign-out started from the account status screen. Either outcome first
 * dismisses that screen's progress dialog. Success then fades in the screen's overlay, and failure
 * shows the sign-out failed message as a long toast.
 */
package com.allalix.moves.ui.phone;

import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.SignOutListener;
import com.allalix.moves.ui.common.DialogHelper;

class AccountStatusSignOutCallback implements SignOutListener {
    final AccountStatusActivity activity;

    AccountStatusSignOutCallback(AccountStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSignedOut() {
        DialogHelper.dismissSafely(activity.progressDialog);
        activity.fadeInOverlay();
    }

    @Override
    public void onSignOutFailed() {
        DialogHelper.dismissSafely(activity.progressDialog);
        Toast.makeText(activity, R.string.m_account_error_signout_failed, Toast.LENGTH_LONG).show();
    }
}
