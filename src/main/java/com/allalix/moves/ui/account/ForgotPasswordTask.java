/*
 * Requests a password reset for one email through the API and hands the result, or null after a
 * caught failure, to the forgot-password fragment once the base class has restored the form's
 * views.
 */
package com.allalix.moves.ui.account;

import android.content.Context;

import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApiProvider;

import java.io.IOException;

import org.json.JSONException;

class ForgotPasswordTask extends AccountTask<AuthResult> {
    
    final ForgotPasswordFragment forgotPasswordFragment;
    private final String email;

    public ForgotPasswordTask(ForgotPasswordFragment fragment, Context context, String email) {
        super(fragment, context);
        this.forgotPasswordFragment = fragment;
        this.email = email;
        // The progress bar shows, and done, cancel and the forgot-password link are disabled, for
        // the request's duration.
        setProgressViews(fragment.progressBar);
        setActionButtons(fragment.doneButton, fragment.cancelButton);
        setDisabledViews(fragment.forgotPassword);
    }
    
    @Override
    protected void onPostExecute(AuthResult result) {
        deliverResult(result);
    }
	
    protected void deliverResult(AuthResult result) {
        // super restores the views first, so handleResult sees an unlocked form.
        super.onPostExecute(result);
        forgotPasswordFragment.handleResult(result);
    }
    
    @Override
    protected AuthResult request(Context context) throws IOException, JSONException {
        return requestAccount(context);
    }

    protected AuthResult requestAccount(Context context) throws IOException, JSONException {
        return MovesApiProvider.getApiInstance(context).requestPasswordReset(email);
    }
    
}
