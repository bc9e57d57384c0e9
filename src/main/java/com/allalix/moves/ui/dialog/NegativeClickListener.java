/*
 * Runs the dialog's negative callback when its negative button is clicked; with no callback set,
 * the click only dismisses the dialog.
 */
package com.allalix.moves.ui.dialog;

import android.content.DialogInterface;

class NegativeClickListener
        implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;

    NegativeClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (null != dialog.negativeCallback) {
            dialog.negativeCallback.onConfirm();
        }
    }
}
