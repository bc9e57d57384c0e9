/*
 * Runs the PIN authorization from AuthorizeAppTask. On success it hands the redirect URI and the
 * approval dialog's arguments to BaseAppsActivity.deliverSuccess, and on failure it only shows a
 * toast, leaving the activity open.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

class AuthorizeWithPinTask extends AuthorizeAppTask {
    final BaseAppsActivity activity;
    final String redirectUri;
    final Bundle arguments;

    AuthorizeWithPinTask(BaseAppsActivity activity, Context context, String pin,
                         String redirectUri, Bundle extras) {
        super(activity, context, pin);
        this.activity = activity;
        this.redirectUri = redirectUri;
        this.arguments = extras;
    }

    @Override protected void onPostExecute(Boolean result) {
        onPinAuthorized(result);
    }

    protected void onPinAuthorized(Boolean success) {
        if (success) {
            activity.deliverSuccess(redirectUri, arguments);
        } else {
            Toast.makeText(activity, "Authorize failed", Toast.LENGTH_LONG).show();
        }
    }
}
