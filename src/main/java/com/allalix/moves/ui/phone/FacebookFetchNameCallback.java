/*
 * Receives the Graph profile reply after a Facebook login. It either continues sign-in with the
 * reply's name and the stored token, or shows an error dialog and restores the selector's options.
 */
package com.allalix.moves.ui.phone;

import com.facebook.AccessToken;
import com.allalix.moves.R;
import com.allalix.moves.log.TimingTracker;

import org.json.JSONObject;

class FacebookFetchNameCallback implements com.facebook.GraphRequest.GraphJSONObjectCallback {
    final SignInSelectorActivity activity;
    final AccessToken accessToken;

    FacebookFetchNameCallback(SignInSelectorActivity activity, AccessToken accessToken) {
        this.activity = activity;
        this.accessToken = accessToken;
    }
    @Override
    public void onCompleted(JSONObject json, com.facebook.GraphResponse response) {
        // A null reply and a reply without a name key both take the error path.
        if (json != null && json.has("name")) {
            activity.signInWithFacebook(accessToken, json.optString("name"));
        } else {
            TimingTracker.recordStep(activity.sessionName, "click", "fetchNameError");
            activity.showErrorDialog(activity.getString(R.string.m_account_fb_signin_error_dialog_message));
            activity.showOptions();
        }
    }
}
