package com.allalix.moves.ui.account;

import android.view.View;

class SubmitClickListener
        implements View.OnClickListener {

    final DeleteAnonymousAccountFragment fragment;

    SubmitClickListener(DeleteAnonymousAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // No password exists for this account, so null is passed.
        fragment.host.onPasswordValidatedForDataDeletion(null);
    }
}
