/*
 * Runs the dialog's positive callback when its positive button is clicked; with no callback set,
 * the click only dismisses the dialog.
 */
package com.allalix.moves.ui.dialog;

import android.content.DialogInterface;

class PositiveClickListener
        implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;

    PositiveClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (null != dialog.positiveCallback) {
            dialog.positiveCallback.onConfirm();
        }
    }
}
