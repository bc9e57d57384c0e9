/*
 * Finishes the account check that runs after a Facebook login on the sign-in selector screen; the
 * base task is built with the previous access token. Each outcome first records an impression step
 * under the selector's session name. An existing account is passed to createFacebookAccount with
 * the new token, the email and false. A missing account leads to a creation screen chosen by the
 * selector's action. A failed check shows a network toast and restores the options.
 */
package com.allalix.moves.ui.phone;

import com.facebook.AccessToken;
import com.allalix.moves.account.FacebookAccountCheckTask;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;

class FacebookAccountCheckCallback extends FacebookAccountCheckTask {
    final SignInSelectorActivity activity;
    final AccessToken newAccessToken;
    final String email;

    FacebookAccountCheckCallback(SignInSelectorActivity activity, AccessToken oldAccessToken,
                                        AccessToken newAccessToken, String email) {
        super(oldAccessToken);
        this.activity = activity;
        this.newAccessToken = newAccessToken;
        this.email = email;
    }
    @Override
    protected void onAccountExists() {
        TimingTracker.recordStep(activity.sessionName, "impression", "fbAccountExists");
        activity.createFacebookAccount(newAccessToken, email, false);
    }

    @Override
    protected void onAccountNotExists() {
        TimingTracker.recordStep(activity.sessionName, "impression", "fbAccountNotExists");
        // An action matching neither string only logs an error; no screen is started and the
        // options are not shown again.
        if ("ACTION_FB_CREATE_WITH_MINI_TUTORIAL".equals(activity.action)) {
            activity.startActivityForResult(SignInFbAccountActivity.createIntent(email), 2);
        } else if ("ACTION_FB_CREATE_NORMAL".equals(activity.action)) {
            activity.startActivityForResult(CreateFbAccountActivity.createIntent(email, activity.sessionName), 3);
        } else {
            LogHelper.logErrorMessage(SignInSelectorActivity.logTag, "Unrecognized action when FB account not exists");
        }
    }

    @Override
    protected void onCheckFailed() {
        TimingTracker.recordStep(activity.sessionName, "impression", "error");
        SignInDialogs.showNetworkError(activity);
        activity.showOptions();
    }
}
