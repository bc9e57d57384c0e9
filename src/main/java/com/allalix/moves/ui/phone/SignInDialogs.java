/*
 * Static helpers shared by the sign-in screens. They finish a successful sign-in, show the
 * conflict and error dialogs, and show a network error toast. Dialog text comes from the server's
 * JSON reply: known error codes map to string resources, and a device model is inserted into the
 * conflict message.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.service.AccountSyncService;

import org.json.JSONObject;

public class SignInDialogs {

    /**
     * Starts the history sync service before setting RESULT_OK and finishing, so the sync is
     * requested as the screen closes.
     */
    public static void startSyncAndFinish(Activity activity) {
        activity.startService(AccountSyncService.historySyncIntent());
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public static void showSignInConflictDialog(Context context,
                                                JSONObject response,
                                                DialogInterface.OnClickListener confirmListener,
                                                DialogInterface.OnClickListener cancelListener) {
        // Not cancelable, so the user must press one of the two buttons; the given listeners
        // decide what happens next.
        new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(getConflictMessage(context, response))
                .setPositiveButton(
                        R.string.m_account_signin_conflict_positive_button, confirmListener)
                .setNegativeButton(R.string.m_dialog_button_cancel, cancelListener)
                .setCancelable(false)
                .show();
    }

    public static void showSignInErrorDialog(Context context, JSONObject response) {
        // A null listener on OK lets that button simply close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.m_account_signin_error_dialog_title)
                .setMessage(getSignInErrorMessage(context, response))
                .setPositiveButton(R.string.m_dialog_button_ok, null)
                .setCancelable(true)
                .show();
    }

    public static void showNetworkError(Context context) {
        Toast.makeText(context, R.string.m_account_error_network, Toast.LENGTH_LONG).show();
    }

    private static String getSignInErrorMessage(Context context, JSONObject response) {
        // A missing error key matches none of the codes and gets the generic sign-in message.
        String error = response.optString("error");
        return "email_not_found".equals(error)
                ? context.getString(R.string.m_account_error_bad_email)
                : "too_many_attempts".equals(error)
                    ? context.getString(R.string.m_account_error_too_many_attempts)
                    : "incorrect_password".equals(error)
                        ? context.getString(R.string.m_account_error_bad_email)
                        : context.getString(R.string.m_account_error_signin_other);
    }

    private static String getConflictMessage(Context context, JSONObject response) {
        // A missing model and the literal "unrecognized" both give the generic unknown-device
        // text; any other model, for example "X1", is inserted as is.
        String model = response.optString("model", "unrecognized");
        return context.getString(
                R.string.m_account_signin_conflict_dialog_message,
                "unrecognized".equals(model)
                        ? context.getString(R.string.m_general_device_model_unrecognized)
                        : model);
    }
}
