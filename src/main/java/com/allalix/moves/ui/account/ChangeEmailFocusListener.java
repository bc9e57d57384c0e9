/*
 * Runs email validation when the change-email form's email field loses focus, so an invalid
 * address is flagged before submitting.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class ChangeEmailFocusListener implements View.OnFocusChangeListener {
    final ChangeEmailFragment fragment;

    ChangeEmailFocusListener(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v == fragment.emailField && !hasFocus) {
            fragment.validateEmail();
        }
    }
}
