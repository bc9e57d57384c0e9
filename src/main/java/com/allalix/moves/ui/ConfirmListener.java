/*
 * Callbacks for the confirm dialog's two buttons, each given the fragment.
 */
package com.allalix.moves.ui;

import android.support.v4.app.DialogFragment;

public interface ConfirmListener {
    void onPositive(DialogFragment dialog);
    void onNegative(DialogFragment dialog);        
}
