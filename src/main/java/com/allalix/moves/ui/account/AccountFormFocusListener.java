/*
 * Reacts to focus changes on the create-account form. Every focus change refreshes the fragment's
 * microcopy. When the password or email field loses focus, that field's validation runs and may
 * show a field error.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class AccountFormFocusListener implements View.OnFocusChangeListener {
    final CreateAccountFragment fragment;

    AccountFormFocusListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        fragment.updateMicrocopy(v, hasFocus);
        if(v == fragment.passwordField) {
            if(!hasFocus) {
                fragment.validatePassword();
            }
        } else if(v == fragment.emailField) {
            if(!hasFocus) {
                fragment.validateEmail();
            }
        }
    }
}
