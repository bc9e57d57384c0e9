/*
 * Handles the alert dialog's negative button by notifying the attached listener, if any, then
 * sending the negative PendingIntent when one was given.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    NegativeClickListener(AlertDialogFragment dialog) {
        this.dialog = dialog;            
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (dialog.listener != null) dialog.listener.onNegative(dialog);
        dialog.sendIntent(dialog.negativeIntent);
    }
}
