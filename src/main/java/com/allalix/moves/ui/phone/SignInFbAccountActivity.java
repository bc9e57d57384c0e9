/*
 * Asks a Facebook user to confirm creating a new account, showing legal text with tappable links
 * and Agree and Cancel buttons. The click listeners are given this activity, and its
 * package-visible methods let them and the sign-up callback drive the screen. showProgress swaps
 * the form for a modal spinner, and createAccount runs the Facebook sign-up request on the serial
 * executor. cancelSignIn restores the form, logs out of Facebook and finishes with
 * RESULT_CANCELED. A result for request code 1 is passed on to the caller.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.SignInTask;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.util.TextLinkMovement;

@SuppressWarnings("ConstantConditions")
public class SignInFbAccountActivity extends MovesActivity {


    // interface

    private static final String signInAction = AppEnvironment.intentAction("ACTION_SIGNIN");
    
    /**
     * An explicit intent with the app's own sign-in action, built on the application context so
     * callers need no Context; the username travels as "fbusername".
     */
    public static Intent createIntent(String username) {
        return new Intent(signInAction, null, MovesApplication.getContext(),
            SignInFbAccountActivity.class).putExtra("fbusername", username);
    }

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_sign_in_fb_account);

        TimingTracker.recordStep("newUser", "impression", "signInFb");
    
        // getExtras is used without a null check, so the activity must be started with an intent
        // from createIntent.
        Bundle extras = getIntent().getExtras();
        fbUsername = extras.getString("fbusername");

        mainView = findViewById(R.id.m_signin_fb_main);
        progressView = findViewById(R.id.m_signin_fb_progress_modal);
        legalText = (TextView) findViewById(R.id.m_signin_fb_legal);
        // This movement method is what lets the links in the HTML legal text respond to taps.
        legalText.setMovementMethod(TextLinkMovement.getInstance());
        legalText.setText(Html.fromHtml(getString(R.string.m_create_fb_account_legal)));
        agreeButton = (Button) findViewById(R.id.m_signin_fb_agree);
        agreeButton.setOnClickListener(new NewUserAgreeClickListener(this));
        cancelButton = (Button) findViewById(R.id.m_signin_fb_cancel);
        cancelButton.setOnClickListener(new NewUserCancelClickListener(this));
    }

    // form buttons click handlers

    final void createAccount(AccessToken token, String profileLocale, boolean optInLists) {
        // The serial executor runs this task one at a time with other tasks on that executor. The
        // activity fills two constructor arguments of the callback.
        new FacebookNewUserCallback(this, this, SignInTask
            .createFacebookRequest(token, profileLocale, optInLists))
            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled; any other result is ignored.
        if (requestCode == 1) {

            // pass the result on to the caller

            if (resultCode == RESULT_OK) {
                // Only a successful result records the accepted terms version and starts a profile
                // sync; the result code is forwarded to the caller either way.
                ProfileStore.getInstance().setTermsAcceptedVersion(201404).saveAsync();
                startService(AccountSyncService.profileSyncIntent());
            }

            setResult(resultCode);
            finish();
        }
    }

    final void showProgress() {
        mainView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    final void cancelSignIn() {

        // restore the form and log out of Facebook

        mainView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        com.facebook.login.LoginManager.getInstance().logOut();
        setResult(RESULT_CANCELED);
        finish();
    }


    // instance members

    String fbUsername;
    
    private View progressView;
    private View mainView;
    private Button agreeButton;
    private Button cancelButton;
   
    private TextView legalText;

}
