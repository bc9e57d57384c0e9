/*
 * Shows one connected app's details and lets the user revoke that app's access.
 * onDeauthorizeRequested keeps the request URI in authUri and shows a confirmation dialog titled
 * with the app's name. Confirming that dialog hands the same URI to DeauthorizeResultTask, which
 * finishes the activity once the server answers "OK". Menu, PIN and approval handling come from
 * BaseAppsActivity.
 */
package com.allalix.moves.ui.phone.apps;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertDialogFragment;

import org.json.JSONException;

public class AppInfoActivity extends BaseAppsActivity {
    private static final String TAG = LogHelper.tagFor(AppInfoActivity.class);
    private static final boolean DEBUG = AppFlags.debugMode;

    /**
     * Set by onDeauthorizeRequested and read in onPositive, so the confirmation dialog acts on the
     * URI that opened it.
     */
    private Uri authUri;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(true);
        setContentView(R.layout.m_activity_connected_app_info);
        authUri = null;
    }

    @Override public void onDeauthorizeRequested(Uri uri) {
        authUri = uri;
        // The app JSON comes from the intent extra under appInfoExtra and is parsed here only for
        // the dialog title; malformed JSON is rethrown as an unchecked exception.
        final String json = getIntent().getStringExtra(appInfoExtra);
        try {
            ConnectedApp app = ConnectedApp.parse(json);
            String title = getString(R.string.m_app_deauthorize_confirm_title, app.getName());
            String positive = getString(R.string.m_app_deauthorize_confirm_positive_button);
            String negative = getString(R.string.m_dialog_button_cancel);
            AlertDialogFragment.newInstance(title, null, positive, negative, true, null)
            .show(getSupportFragmentManager(), "deauthorizeDialog");
        } catch (JSONException e) {
            throw new IllegalStateException("parsing AppInfo from json failed", e);
        }
    }

    @Override public void onPositive(DialogFragment dialogFragment) {
        if ("deauthorizeDialog".equals(dialogFragment.getTag())) {
            new DeauthorizeResultTask(this, this).execute(authUri);
        } else {
            super.onPositive(dialogFragment);
        }
    }

    @Override public void onNegative(DialogFragment dialogFragment) {
        // Dismissing the deauthorize confirmation needs no action, so only other dialogs reach the
        // base handler.
        if (!"deauthorizeDialog".equals(dialogFragment.getTag())) {
            super.onNegative(dialogFragment);
        }
    }
}
