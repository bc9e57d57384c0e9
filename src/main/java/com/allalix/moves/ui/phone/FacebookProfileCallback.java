/*
 * Completes Facebook sign-up after the Graph profile request. A non-empty name creates the account
 * with the token given when the request was made. Anything else shows the sign-in error, stops
 * progress and records the failure.
 */
package com.allalix.moves.ui.phone;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.allalix.moves.R;
import com.allalix.moves.log.TimingTracker;

import org.json.JSONObject;

class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    // get facebook details callback
    final CreateFbAccountActivity activity;
    /**
     * This is the token the profile was fetched with, and the account is created with the same
     * token.
     */
    final AccessToken accessToken;

    FacebookProfileCallback(CreateFbAccountActivity activity, AccessToken accessToken) {
        this.activity = activity;
        this.accessToken = accessToken;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // optString returns "" for a missing name, and the object is null when the request failed
        final String fullName = object != null ? object.optString("name") : null;
        // An empty name is handled the same way as a failed request.
        if (fullName != null && !fullName.isEmpty()) {
            this.activity.createAccount(this.accessToken, fullName);
        }
        else {
            this.activity.showError(this.activity.getString(R.string.m_account_fb_signin_error_dialog_message));
            this.activity.hideProgress();
            TimingTracker.recordStep(this.activity.sessionName, "impression", "fetchNameError");
        }
    }
}
