package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Handles the PIN dialog's OK button by reporting onPositive to the dialog's AlertListener,
 * passing the dialog itself.
 */
class PinConfirmListener implements DialogInterface.OnClickListener {
    final PinInputDialogFragment dialog;

    PinConfirmListener(PinInputDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int w) {
        dialog.listener.onPositive(dialog);
    }
}
