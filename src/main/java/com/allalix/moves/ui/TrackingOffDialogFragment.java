/*
 * Shows a plain list dialog of four tracking-off choices and hands each click to
 * TrackingOffClickListener, which maps the item index to an action. The labels are read once per
 * fragment instance.
 */
package com.allalix.moves.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;

public class TrackingOffDialogFragment extends DialogFragment {

    /**
     * Taken from the application context because field initializers run at construction, before
     * the fragment is attached and could use its own resources.
     */
    private final Resources resources = MovesApplication.getContext().getResources();
    /**
     * Order matters: the click listener treats item 0 as until next charge, 1 as one hour, 2 as
     * three hours and 3 as off now.
     */
    private final CharSequence[] trackingOptions = {
            resources.getString(R.string.m_tracking_off_until_next_charge),
            resources.getString(R.string.m_tracking_off_one_hour),
            resources.getString(R.string.m_tracking_off_three_hours),
            resources.getString(R.string.m_tracking_off_now)
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(trackingOptions, new TrackingOffClickListener(this));
        return builder.create();
    }
}
