/*
 * Shows an indeterminate, cancelable progress dialog while a share is prepared; cancelling it
 * dismisses the dialog and asks the summary view to stop sharing.
 */
package com.allalix.moves.ui.summary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.R;

public class ShareProgressDialogFragment extends DialogFragment {
    private MainSummaryView summaryView;

    public void setSummaryView(MainSummaryView summaryView) {
        this.summaryView = summaryView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.m_share_progress_title);
        progressDialog.setMessage(getString(R.string.m_share_progress_message));
        progressDialog.setIndeterminate(true);
        // Cancelable so the user can back out; DialogFragment routes that cancel to onCancel
        // below.
        progressDialog.setCancelable(true);

        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing first closes the dialog even when no summary view is attached.
        dismiss();
        // summaryView is not kept when the fragment is recreated, so it may be null here.
        if (summaryView != null) {
            summaryView.stopShare();
        }
    }
}
