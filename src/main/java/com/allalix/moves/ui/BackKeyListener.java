package com.allalix.moves.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final AlertDialogFragment dialog;
    BackKeyListener(AlertDialogFragment dialog) {
        this.dialog = dialog;            
    }

    /**
     * Returning false leaves the dialog's own back handling in place: a cancellable dialog is
     * cancelled, and AlertDialogFragment.onCancel tells the listener once.
     */
    @Override
    public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {                
        return false; // let parent dispatch
    }            
}
