/*
 * Handles the alert dialog's positive button by notifying the attached listener, if any, then
 * sending the positive PendingIntent when one was given.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    PositiveClickListener(AlertDialogFragment dialog) {
        this.dialog = dialog;            
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (dialog.listener != null) dialog.listener.onPositive(dialog);
        dialog.sendIntent(dialog.positiveIntent);
    }
}
