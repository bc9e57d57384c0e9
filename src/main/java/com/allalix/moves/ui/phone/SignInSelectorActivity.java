/*
 * Lets the user choose Facebook or email sign-in, swapping the options for a progress modal while
 * work runs. Facebook login results reach the registered LoginManager callback through
 * callbackManager, which onActivityResult feeds with every result. fetchFacebookProfile issues a
 * Graph "me" request, signInWithFacebook runs an account check, and createFacebookAccount runs a
 * sign-up request. Each of these reports to a callback object holding this activity. Any RESULT_OK
 * for request codes 1, 2 or 3 finishes with RESULT_OK, and any cancellation shows the options
 * again and logs out of Facebook.
 */
package com.allalix.moves.ui.phone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.account.SignInTask;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;

public class SignInSelectorActivity extends MovesActivity {


    // interface

    static final String logTag = LogHelper.tagFor(SignInSelectorActivity.class);
    
    /**
     * The caller's action is kept on the intent, and sessionName labels the timing steps recorded
     * by this screen.
     */
    public static Intent createIntent(String action, String sessionName) {
        return new Intent(action, null, MovesApplication.getContext(),
            SignInSelectorActivity.class).putExtra("sessionName", sessionName);
    }

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_sign_in_selector);

        Intent intent = getIntent();
        action = intent.getAction();
        Bundle extras = intent.getExtras();
        // A missing extras bundle throws a NullPointerException here, so callers should build the
        // intent with createIntent.
        sessionName = extras.getString("sessionName");

        TimingTracker.recordStep(sessionName, "impression", "signInSelector");

        // Created and registered before any result can arrive, because onActivityResult hands
        // every result to it.
        callbackManager = com.facebook.CallbackManager.Factory.create();
        com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new SignInSelectorFacebookCallback(this));

        optionsView = findViewById(R.id.m_fb_login_options);
        progressView = findViewById(R.id.m_signin_progress_modal);
        fbLoginButton = (Button) findViewById(R.id.m_fb_login_button);
        fbLoginButton.setOnClickListener(new FacebookLoginClickListener(this, loginManager));
        emailLoginButton = (Button) findViewById(R.id.m_email_login_button);
        emailLoginButton.setOnClickListener(new EmailLoginClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook SDK first, so its login callback runs before the
        // checks below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // For example, code 2 with RESULT_OK finishes the screen, while code 5 with RESULT_OK does
        // nothing. The cancellation check below is separate and applies to every request code.
        if (resultCode == RESULT_OK && (
            requestCode == 1 ||
            requestCode == 2 ||
            requestCode == 3
        )) {
            setResult(RESULT_OK);
            finish();
        }
        
        if (resultCode == RESULT_CANCELED) {
            showOptions();
        }
    }

    // implementation

    final void fetchFacebookProfile() {
        // Uses the token the SDK currently holds, so this is meaningful only after a Facebook
        // login has succeeded.
        AccessToken token = AccessToken.getCurrentAccessToken();

        GraphRequest.newMeRequest(
            token, new FacebookFetchNameCallback(this, token)
        ).executeAsync();
    }

    final void signInWithFacebook(AccessToken token, String username) {
        // The token fills two constructor parameters of the callback.
        new FacebookAccountCheckCallback(this, token, token, username)
        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    final void createFacebookAccount(AccessToken token, String profileLocale, boolean optInLists) {
        // Unlike the new-user screen's createAccount, this also hands the token and locale to the
        // callback.
        new SignInSelectorLoginCallback(this, this, SignInTask
            .createFacebookRequest(token, profileLocale, optInLists), token, profileLocale)
            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    final void showErrorDialog(String message) {
        // A plain AlertDialog rather than a dialog fragment, so it is not restored if the activity
        // is recreated.
        new AlertDialog.Builder(this)
            .setTitle(R.string.m_account_signin_error_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.m_dialog_button_ok, null)
            .setCancelable(true)
            .show();
    }

    final void showProgress() {
        optionsView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    final void showOptions() {

        // show the login options again and log out of Facebook

        optionsView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        com.facebook.login.LoginManager.getInstance().logOut();
    }


    // instance members

    String action;
    String sessionName;
    
    private View progressView;
    private View optionsView;
    private Button fbLoginButton;
    private Button emailLoginButton;
   
    private com.facebook.CallbackManager callbackManager;

}
