/*
 * Cancel button of the sign-in conflict dialog: it returns the owning callback's selector screen
 * to its sign-in options without sending another request.
 */
package com.allalix.moves.ui.phone;

import android.content.DialogInterface;

class LoginConflictCancelListener implements DialogInterface.OnClickListener {
    final SignInSelectorLoginCallback parent;

    LoginConflictCancelListener(SignInSelectorLoginCallback parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.showOptions();
    }
}
