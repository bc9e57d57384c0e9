/*
 * Returns true for every long click, so the event counts as handled and no context menu opens.
 */
package com.allalix.moves.ui;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener {
    final AlertDialogFragment dialog;
    ConsumeLongClickListener(AlertDialogFragment dialog) {
        this.dialog = dialog;            
    }
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
