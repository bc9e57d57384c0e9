/*
 * Hosts the account-creation fragment under a fixed tag and, when creation completes, returns
 * RESULT_OK to the caller and closes.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.allalix.moves.R;
import com.allalix.moves.ui.account.CreateAccountFragment;

public class CreateAccountActivity extends BaseAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fixed tag lets showFragment find an existing fragment instead of adding a second
        // one.
        showFragment("createAccountFragment", CreateAccountFragment.class, false);
    }

    @Override
    public void onCreateAccountCompleted() {
        onActionCompleted(R.string.m_account_action_created_done);
        setResult(RESULT_OK);
        finish();
    }
}
