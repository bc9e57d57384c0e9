/*
 * Shows a titled single-choice dialog that offers two share options, and ShareChoiceClickListener
 * acts on the choice using the summary view set beforehand.
 */
package com.allalix.moves.ui.summary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.R;

public class ShareChoiceDialogFragment extends DialogFragment {
    /**
     * ShareChoiceClickListener reads this field directly; if it is not set before showing, a
     * choice only dismisses the dialog.
     */
    MainSummaryView summaryView;

    public void setSummaryView(MainSummaryView summaryView) {
        this.summaryView = summaryView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String[] strings = new String[] {
            getString(R.string.m_share_select_dialog_opt_summary),
            getString(R.string.m_share_select_dialog_opt_summary_and_storyline)
        };

        // -1 preselects no item, so the user's first tap is the choice.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.m_share_select_dialog_title)
                .setSingleChoiceItems(strings, -1, new ShareChoiceClickListener(this))
                .create();

        return alertDialog;
    }
}
