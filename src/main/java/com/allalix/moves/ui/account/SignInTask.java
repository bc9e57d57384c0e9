/*
 * Connects a sign-in request to the sign-in form: each outcome callback from the base account
 * SignInTask first unlocks the form, then reports to the host, passing the response JSON on
 * conflicts and failures and the form's resultReceiver as well on a conflict.
 */
package com.allalix.moves.ui.account;

import android.content.Context;

import com.allalix.moves.account.SignInRequest;

import org.json.JSONObject;

/**
 * Unlocks the sign-in form and reports the sign-in outcome to the host.
 *
 */
class SignInTask extends com.allalix.moves.account.SignInTask {
    
    final SignInFragment owner;
    
    SignInTask(SignInFragment owner, Context context, SignInRequest req) {
        super(context, req);
        this.owner = owner;
    }
    
    @Override
    protected void onSuccess(JSONObject responseJson) {
        owner.unlockForm();
        owner.host.onSignInCompleted();
    }
    
    @Override
    protected void onConflict(JSONObject responseJson) {
        owner.unlockForm();
        // resultReceiver was built with this fragment, so whatever the host sends to it comes back
        // to the form.
        owner.host.onSignInConflict(responseJson, owner.resultReceiver);
    }
    
    @Override
    protected void onFailure(JSONObject responseJson) {
        owner.unlockForm();
        owner.host.onSignInError(responseJson);
    }
    
    @Override
    protected void onNetworkError() {
        owner.unlockForm();
        owner.host.onNetworkError();
    }

}
