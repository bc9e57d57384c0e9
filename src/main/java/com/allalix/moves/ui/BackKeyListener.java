package com.allalix.moves.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final AlertDialogFragment dialog;
    BackKeyListener(AlertDialogFragment dialog) {
        this.dialog = dialog;            
    }

    /**
     * Reports back presses to the listener only when cancellable. Returning false leaves the
     * dialog's own back handling in place.
     */
    @Override
    public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {                
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                dialog.cancellable && dialog.listener != null) {
            // dispatch to the listener's onCancel()
            dialog.listener.onCancel(dialog);
        }

        return false; // let parent dispatch
    }            
}
