/*
 * Closes the start screen when the dialog this listener is attached to is cancelled.
 */
package com.allalix.moves.ui.phone;

import android.content.DialogInterface;

class StartCancelListener implements DialogInterface.OnCancelListener {
    final StartActivity activity;

    StartCancelListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
