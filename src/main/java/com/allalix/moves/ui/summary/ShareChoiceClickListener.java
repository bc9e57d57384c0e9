/*
 * Acts on the share-choice dialog's selection: the first option calls shareStory(false) and the
 * second calls shareStory(true), and the dialog is dismissed in every case.
 */
package com.allalix.moves.ui.summary;

import android.content.DialogInterface;

class ShareChoiceClickListener implements DialogInterface.OnClickListener {
    final ShareChoiceDialogFragment dialog;

    ShareChoiceClickListener(ShareChoiceDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // summaryView is not kept when the fragment is recreated, so it may be null here.
        if (dialog.summaryView == null) {
            dialog.dismiss();
            return;
        }
        // which is the index of the tapped item in the dialog's string array; any other value only
        // dismisses.
        switch(which) {
            case 0: {
                dialog.summaryView.shareStory(false);
                break;
            }
            case 1: {
                dialog.summaryView.shareStory(true);
                break;
            }
        }
        dialog.dismiss();
    }
}
