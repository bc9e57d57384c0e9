package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Handles the positive button of the permissions dialog by reporting onPositive to the dialog's
 * AlertListener, passing the dialog itself.
 */
class PermissionsAllowListener implements DialogInterface.OnClickListener {
    final PermissionsDialogFragment dialog;
    PermissionsAllowListener(PermissionsDialogFragment dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface di, int w) {
        dialog.listener.onPositive(dialog);
    }
}
