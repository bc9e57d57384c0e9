package com.allalix.moves.ui.phone;

import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.SignOutCallback;
import com.allalix.moves.ui.helper.DialogHelper;

class SimpleAccountSignOutCallback implements SignOutCallback {
    final SimpleAccountActivity activity;

    SimpleAccountSignOutCallback(SimpleAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSignedOut() {
        // Dismissed on both outcomes; only success goes on to the fade overlay.
        DialogHelper.dismiss(activity.progressDialog);
        activity.addFadeOverlay();
    }

    @Override
    public void onSignOutFailed() {
        DialogHelper.dismiss(activity.progressDialog);
        Toast.makeText(activity, R.string.m_account_error_signout_failed, Toast.LENGTH_LONG).show();
        // Runs after the toast, so the failure message shows over the restored screen.
        activity.restoreAfterFailure();
    }
}
