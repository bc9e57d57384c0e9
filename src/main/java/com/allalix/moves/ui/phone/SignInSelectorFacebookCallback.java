/*
 * Receives the Facebook login outcome for the sign-in selector. Success moves on to fetching the
 * profile, cancel restores the options, and an error shows its message before restoring them.
 */
package com.allalix.moves.ui.phone;

class SignInSelectorFacebookCallback implements com.facebook.FacebookCallback<com.facebook.login.LoginResult> {
    final SignInSelectorActivity activity;

    SignInSelectorFacebookCallback(SignInSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(com.facebook.login.LoginResult loginResult) {
        activity.fetchFacebookProfile();
    }

    @Override
    public void onCancel() {
        activity.showOptions();
    }

    @Override
    public void onError(com.facebook.FacebookException e) {
        activity.showErrorDialog(e.getMessage());
        activity.showOptions();
    }
}
