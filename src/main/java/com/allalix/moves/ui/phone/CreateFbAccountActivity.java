/*
 * Offers to create an account from a Facebook login. createIntent builds the launch intent with an
 * optional Facebook username and a timing session name, which onCreate reads back and uses to
 * record an impression. onCreate registers FacebookLoginCallback with the Facebook LoginManager
 * through a CallbackManager, and onActivityResult forwards every result to it so login responses
 * reach that callback. requestUserInfo sends a Graph "me" request for the current token, and
 * createAccount runs MovesAccountCallback on the serial executor with Facebook credentials.
 * showProgress, hideProgress and showError switch the screen between the form, the progress view
 * and an error dialog.
 */
package com.allalix.moves.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountCreationTask;
import com.allalix.moves.account.CredentialsRequest;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.util.TextLinkMovement;

import java.util.concurrent.Executor;

public class CreateFbAccountActivity extends MovesActivity {

    /**
     * Action string for every intent createIntent builds.
     */
    private static final String action = AppEnvironment.intentAction("ACTION_CREATE_FB_ACCOUNT");

    /**
     * Read from the "fbusername" extra and may be null.
     */
    @Nullable
    String fbUsername;
    String sessionName;

    public static Intent createIntent(@Nullable String fbUsername, String sessionName) {
        // Uses the application context, so the intent can be built without an activity at hand;
        // the explicit class still selects this screen.
        Context context = MovesApplication.getContext();

        Intent intent = new Intent(action, null, context, CreateFbAccountActivity.class)
                            .putExtra("fbusername", fbUsername)
                            .putExtra("sessionName", sessionName);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_create_fb_account);

        // getExtras is dereferenced directly, so the intent must carry extras, as those from
        // createIntent always do.
        Bundle extras = getIntent().getExtras();
        fbUsername = extras.getString("fbusername");
        sessionName = extras.getString("sessionName");
        TimingTracker.recordStep(sessionName, "impression", "fbCreateAccount");

        callbackManager = com.facebook.CallbackManager.Factory.create();
        com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();

        loginManager.registerCallback(callbackManager, new FacebookLoginCallback(this));

        mainView = findViewById(R.id.m_create_fb_main);
        progressView = findViewById(R.id.m_create_fb_progress_modal);

        okButton = (Button) findViewById(R.id.m_create_fb_ok);
        okButton.setOnClickListener(new FacebookOkClickListener(this, loginManager));

        notNowButton = (Button) findViewById(R.id.m_create_fb_not_now);
        notNowButton.setOnClickListener(new NotNowClickListener(this));

        legalText = (TextView) findViewById(R.id.m_create_fb_legal);
        legalText.setMovementMethod(TextLinkMovement.getInstance());
        legalText.setText(Html.fromHtml(getString(R.string.m_create_fb_account_legal)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook SDK never delivers the login result to
        // FacebookLoginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    final void requestUserInfo() {
        AccessToken token = AccessToken.getCurrentAccessToken();

        // The token is passed to FacebookProfileCallback as well, so account creation uses the
        // same token the profile was fetched with.
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                                        token,
                                        new FacebookProfileCallback(this, token));
        graphRequest.executeAsync();
    }

    final void createAccount(AccessToken token, String name) {
        CredentialsRequest credentials = AccountCreationTask.facebookCredentials(token, name);
        MovesAccountCallback callback = new MovesAccountCallback(this, credentials);
        // Serial executor: account creation runs after any earlier task queued the same way.
        Executor executor = AsyncTask.SERIAL_EXECUTOR;
        callback.executeOnExecutor(executor);
    }

    final void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.m_account_create_error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.m_dialog_button_ok, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Hides the form while the request runs, so its buttons cannot be pressed again.
     */
    final void showProgress() {
        mainView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    final void hideProgress() {
        mainView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        // Also logs out of Facebook, so the next attempt starts a fresh login rather than reusing
        // the session.
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    private com.facebook.CallbackManager callbackManager;
    private View mainView;
    private View progressView;

    private Button okButton;

    private Button notNowButton;

    private TextView legalText;
}
