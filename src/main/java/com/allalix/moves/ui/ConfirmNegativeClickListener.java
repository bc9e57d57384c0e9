/*
 * Forwards a negative click on the confirm dialog to the fragment's listener, and does nothing
 * when no listener is set.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;

class ConfirmNegativeClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;
    ConfirmNegativeClickListener(
            ConfirmDialogFragment dialog) {
        this.dialog = dialog;        
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {      
        if (this.dialog.listener != null) this.dialog.listener.onNegative(this.dialog);            
    }
}
