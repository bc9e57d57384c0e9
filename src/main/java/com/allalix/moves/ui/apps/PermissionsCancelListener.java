package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Reports cancellation of the permissions dialog to its AlertListener as onCancel, passing the
 * dialog fragment rather than the DialogInterface.
 */
class PermissionsCancelListener implements DialogInterface.OnCancelListener {
    final PermissionsDialogFragment dialog;
    PermissionsCancelListener(PermissionsDialogFragment dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onCancel(DialogInterface di) {
        dialog.listener.onCancel(dialog);
    }
 }
