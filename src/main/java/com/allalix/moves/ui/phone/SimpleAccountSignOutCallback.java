/*
 * Reacts to the account deletion requested from the simple account screen. Both outcomes dismiss
 * the progress dialog. Success then adds the fade overlay, and failure shows the sign-out failed
 * toast.
 */
package com.allalix.moves.ui.phone;

import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountDeletionListener;
import com.allalix.moves.ui.common.DialogHelper;

class SimpleAccountSignOutCallback implements AccountDeletionListener {
    final SimpleAccountActivity activity;

    SimpleAccountSignOutCallback(SimpleAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccountDeleted() {
        DialogHelper.dismissSafely(activity.progressDialog);
        activity.addFadeOverlay();
    }

    @Override
    public void onDeleteFailed() {
        DialogHelper.dismissSafely(activity.progressDialog);
        Toast.makeText(activity, R.string.m_account_error_signout_failed, Toast.LENGTH_LONG).show();
    }
}
