/*
 * Asks the user to grant an app its requested permissions, showing the app name, developer name
 * and a text chosen from the permission scope. newInstance puts these three strings into the
 * arguments together with any caller extras. onCreate reads them back, and onCreateDialog builds
 * the alert. The allow and cancel buttons and a dismiss without a button each report to the
 * hosting activity's AlertListener through small listener classes, passing this fragment, so the
 * activity can read its arguments.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.ui.AlertListener;

public class PermissionsDialogFragment extends DialogFragment {

    private static final String logTag = LogHelper.tagFor(PermissionsDialogFragment.class);
    private static final boolean debug = AppFlags.debugMode;

    /**
     * Package-private so the listener classes can reach it. It holds the activity between attach
     * and detach and is null otherwise.
     */
    AlertListener listener;

    @Override
    public void onAttach(Activity activity) {
        final Class<?> listenerClass = AlertListener.class;
        if (!(activity instanceof AlertListener)) {
            // Checked before super.onAttach, so a wrong host fails before the fragment is
            // attached.
            throw new IllegalStateException("activity " + activity.getClass().getName() + " must implememnt " + listenerClass.getName());
        }
        super.onAttach(activity);
        listener = (AlertListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public static PermissionsDialogFragment newInstance(String appName, String developerName, String permissions, Bundle extras) {
        PermissionsDialogFragment fragment = new PermissionsDialogFragment();
        // Copying the extras leaves the caller's Bundle unchanged. The three fixed keys overwrite
        // any entries with the same names.
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putString("appName", appName);
        args.putString("developerName", developerName);
        args.putString("permissions", permissions);
        fragment.setArguments(args);
        return fragment;
    }

    private String appName;
    private String developerName;
    private String permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // The strings are read once here from the arguments, which persist when the dialog is
        // recreated.
        appName = extras.getString("appName");
        developerName = extras.getString("developerName");
        permissions = extras.getString("permissions");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A cancelable dialog can be dismissed without a button, which then goes to onCancel
        // below.
        builder.setCancelable(true);
        final PermissionsDialogView dialogView = new PermissionsDialogView(context);
        dialogView.appNameView.setText(getString(R.string.m_apps_permission_dialog_app_name, appName));
        dialogView.developerNameView.setText(getString(R.string.m_apps_permission_dialog_develper_name, developerName));
        final int scope = ConnectedApp.parseScope(permissions);
        // The scope number picks a string resource by name, so scope 2 looks up
        // "m_apps_permission_scope_2".
        final String scopeName = "m_apps_permission_scope_" + scope;
        int resId = getResources().getIdentifier(scopeName, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, and in that case the scope 0 text is
        // shown.
        dialogView.scopeView.setText(getResources().getString(resId != 0 ? resId : R.string.m_apps_permission_scope_0));
        builder.setTitle(R.string.m_apps_permission_dialog_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.m_apps_permissions_dialog_positive_button, new PermissionsAllowListener(this));
        builder.setNegativeButton(R.string.m_dialog_button_cancel, new PermissionsDenyListener(this));
        return builder.create();
    }

    /**
     * Dismissing without a button, for example by back press, reports onCancel rather than
     * onNegative. DialogFragment owns the dialog's cancel listener, so this is the place.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the superclass has handled the cancel, then reports it to the activity.
        new PermissionsCancelListener(this).onCancel(dialog);
    }
}
