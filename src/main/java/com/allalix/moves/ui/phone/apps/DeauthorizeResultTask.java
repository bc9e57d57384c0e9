/*
 * Acts on the server reply on the UI thread: "OK" closes AppInfoActivity and any other reply shows
 * a failure toast.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.widget.Toast;

import com.allalix.moves.R;

class DeauthorizeResultTask extends DeauthorizeRequestTask {
    final AppInfoActivity infoActivity;

    DeauthorizeResultTask(final AppInfoActivity infoActivity, final Context context) {
        super(infoActivity, context);
        this.infoActivity = infoActivity;
    }

    @Override protected void onPostExecute(String token) {
        onDeauthorizeResult(token);
    }

    protected void onDeauthorizeResult(String token) {
        // null means the request failed in doInBackground; the screen then stays as it is, with no
        // message.
        if (token != null) {
            if ("OK".equals(token)) {
                infoActivity.finish();
            } else {
                Toast.makeText(infoActivity, R.string.m_app_deauthorize_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
