package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Handles the negative button of the permissions dialog by reporting onNegative to the dialog's
 * AlertListener, passing the dialog itself.
 */
class PermissionsDenyListener implements DialogInterface.OnClickListener {
    final PermissionsDialogFragment dialog;
    PermissionsDenyListener(PermissionsDialogFragment dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface di, int w) {
        dialog.listener.onNegative(dialog);
    }
}
