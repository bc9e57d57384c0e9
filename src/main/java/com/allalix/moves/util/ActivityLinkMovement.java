package com.allalix.moves.util;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ui.AlertDialogFragment;

/**
 * Clickable text span movement for a particular activity. Shows a dialog
 * if an unhandled deep link is clicked.
 */
final class ActivityLinkMovement extends TextLinkMovement {

    /** host activity */
    final FragmentActivity activity;

    /** bind */
    ActivityLinkMovement(FragmentActivity activity) {
        super();
        // The activity stays referenced for as long as this movement is attached to a view.
        this.activity = activity;
    }

    /**
     * Handles a deep link with an unknown host.
     * @param view clicked
     * @param url that was clicked
     * @param host that was clicked
     */
    @Override
    protected void onUnhandledLink(TextView view, String url, String host) {
        // Replaces the silent default with a dialog for deep links whose host is not terms,
        // privacy or account.
        showUnsupportedLink(activity);
    }

    /** shows a one-button alert telling that the link cannot be opened in this version */
    static void showUnsupportedLink(FragmentActivity activity) {
        AlertDialogFragment.newInstance(null, activity.getString(R.string.m_dialog_unsupported_link_msg),
                activity.getString(android.R.string.ok), null, true, null)
                .show(activity.getSupportFragmentManager(), "dialogUnsupportedLink");
    }
}
