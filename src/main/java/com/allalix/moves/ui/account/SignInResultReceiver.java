/*
 * Receives the user's answer to a sign-in conflict prompt on the given handler's thread; only
 * RESULT_OK leads to SignInFragment.signIn(true), and any other result code is ignored, so sign-in
 * stops there.
 */
package com.allalix.moves.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.allalix.moves.log.LogHelper;

class SignInResultReceiver
        extends ResultReceiver {
    final SignInFragment fragment;

    SignInResultReceiver(SignInFragment signInFragment, Handler handler) {
        super(handler);
        this.fragment = signInFragment;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (Activity.RESULT_OK == resultCode) {
            // continue if user accepts conflict
            if (SignInFragment.DEBUG)
                LogHelper.logDebug(SignInFragment.TAG,
                        "conflict accepted, sign-in");
            fragment.signIn(true);
        }
    }
}
