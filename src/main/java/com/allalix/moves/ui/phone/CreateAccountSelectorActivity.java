/*
 * Lets the user choose Facebook or email account creation and records the selector impression in
 * the "accountCreation" timing session. Each button's listener gets this activity. When a result
 * comes back as RESULT_OK under either request code, this screen passes RESULT_OK on to its own
 * caller and finishes.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.log.TimingTracker;

public class CreateAccountSelectorActivity extends MovesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_create_account_selector);
        TimingTracker.recordStep("accountCreation",
                "impression", "createAccountSelector");

        facebookLoginButton = (Button) findViewById(R.id.m_fb_login_button);
        facebookLoginButton.setOnClickListener(new FacebookAccountClickListener(this));

        emailLoginButton = (Button) findViewById(R.id.m_email_login_button);
        emailLoginButton.setOnClickListener(new EmailAccountClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed creation leaves the selector open so the user can pick again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FACEBOOK_CREATE_ACCOUNT:
                case REQUEST_EMAIL_CREATE_ACCOUNT:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Request codes matched in onActivityResult; results under any other code are ignored.
     */
    static final int REQUEST_FACEBOOK_CREATE_ACCOUNT = 1;
    static final int REQUEST_EMAIL_CREATE_ACCOUNT = 2;

    private Button facebookLoginButton;

    private Button emailLoginButton;
}
