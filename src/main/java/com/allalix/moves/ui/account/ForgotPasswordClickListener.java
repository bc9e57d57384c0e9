/*
 * Asks the host for the simple account screen, passing the current account email under
 * AccountFragment.EXTRA_EMAIL so that screen receives it.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class ForgotPasswordClickListener
        implements View.OnClickListener {

    final DeleteAccountFragment fragment;

    ForgotPasswordClickListener(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Bundle args = new Bundle();
        args.putString(AccountFragment.EXTRA_EMAIL, fragment.accountManager.getEmail());
        fragment.host.onSimpleAccountRequested(args);
    }
}
