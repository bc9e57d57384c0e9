/*
 * Fragment activity that hands every lifecycle step and menu selection to an ActivityHelper and
 * shows each DialogEvent as an AlertDialogFragment. The helper exists from onCreate until
 * onDestroy, where it is released and set to null, so getHelper and isHelperReady are meant for
 * the time in between. Alert id 1007 gets "more" and "close" buttons, and when that dialog reports
 * closed, a web page titled for tracking errors opens; other ids get a single OK button.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.allalix.moves.StringRes;
import com.allalix.moves.event.DialogEvent;
import com.allalix.moves.util.IntentFormatter;
import com.allalix.moves.ui.AlertListener;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.DialogListener;
import com.allalix.moves.ui.helper.ActivityHelper;

public class MovesFragmentActivity extends SherlockFragmentActivity implements AlertListener, DialogListener {

    private ActivityHelper activityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new ActivityHelper(this);
    }

    @Override
    protected void onDestroy() {
        activityHelper.onDestroy();
        super.onDestroy();
        // The reference is cleared after super.onDestroy, so getHelper returns null from here on.
        activityHelper = null;
    }

    @Override
    protected void onPause() {
        activityHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
    }

    @Override
    protected void onStop() {
        activityHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Here the helper runs before super.onStart, while in onResume it runs after the
        // superclass; each callback has its own order.
        activityHelper.onStart();
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance, and the superclass sees the item only when the helper
        // returns false.
        return activityHelper.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
    }

    public ActivityHelper getHelper() {
        return activityHelper;
    }

    public boolean isHelperReady() {
        return activityHelper.isReady();
    }

    @Override
    public void showAlert(DialogEvent event) {
        String positiveButton = null;
        String neutralButton = null;
        // Only id 1007 gets the two-button pair; in every other case neutralButton stays null and
        // is passed to newInstance as it is.
        switch(event.id) {
           case 1007:
               positiveButton = getString(StringRes.m_dialog_button_more);
               neutralButton = getString(StringRes.m_dialog_button_close);
               break;
           default:
               positiveButton = getString(StringRes.m_dialog_button_ok);
       }
       AlertDialogFragment
       .newInstance(event.id, event.title, event.message, positiveButton, neutralButton)
       .show(getSupportFragmentManager(), "alert");
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {}

    @Override
    public void onDialogClosed(DialogFragment dialog) {
        // Other dialog types, and alerts with any other id, are ignored.
        if (dialog instanceof AlertDialogFragment) {
            AlertDialogFragment alertDialog = (AlertDialogFragment) dialog;
            if (alertDialog.getDialogId() == 1007L) {
                startActivity(
                        IntentFormatter.createWebIntent(
                                this,
                                getString(StringRes.m_url_tracking_error),
                                getString(StringRes.m_activity_title_tracking_error)));
            }
        }
    }

}
