package com.allalix.moves.ui;

import android.support.v4.app.DialogFragment;

/**
 * listener that captures alert button clicks
 */
public interface AlertListener {
    void onNegative(DialogFragment fragment);
    void onPositive(DialogFragment fragment);
    /**
     * Called on cancel, and also on a back press when the dialog is cancellable.
     */
    void onCancel(DialogFragment fragment);
}
