package com.allalix.moves.ui.phone;

/**
 * The profile is fetched only in the loginResult overload; the other two outcomes return the user
 * to the options.
 */
class SignInSelectorFacebookCallback implements com.facebook.t<com.facebook.login.ah> {
    final SignInSelectorActivity activity;

    SignInSelectorFacebookCallback(SignInSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.facebook.login.ah loginResult) {
        activity.fetchFacebookProfile();
    }

    @Override
    public void a() {
        activity.showOptions();
    }

    @Override
    public void a(com.facebook.v e) {
        activity.showErrorDialog(e.getMessage());
        activity.showOptions();
    }
}
