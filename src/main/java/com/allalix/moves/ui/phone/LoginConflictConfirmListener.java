/*
 * Confirm button of the sign-in conflict dialog: it retries account creation with the callback's
 * token and email, passing true where the account check path passes false.
 */
package com.allalix.moves.ui.phone;

import android.content.DialogInterface;

class LoginConflictConfirmListener implements DialogInterface.OnClickListener {

    final SignInSelectorLoginCallback parent;

    LoginConflictConfirmListener(SignInSelectorLoginCallback parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.createFacebookAccount(parent.accessToken, parent.email, true);
    }
}
