/*
 * Shows the welcome screen, checks that Google Play services are usable, and then sends the user
 * on to SummaryActivity. onCreate wires the sign-in and start-from-scratch buttons and a layout
 * listener on the root view, and it moves straight on when ProfileStore already holds an install
 * timestamp. finishStart is the single exit: it either fades the content out through
 * HideViewAnimationListener or launches SummaryActivity with EXTRA_BOUNCE and finishes.
 * onActivityResult handles request codes 1 and 2 by activating the account and leaving through
 * finishStart. onDestroy empties the external cache directory.
 */
package com.allalix.moves.ui.phone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.util.Intents;

import java.io.File;

/**
 * Welcome screen at application start. Lets the user choose to sign in or start from scratch,
 * and directs the user into the Application.
 */
public class StartActivity extends AppCompatActivity {

    private static final String TAG = LogHelper.tagFor(StartActivity.class);
    private static final boolean DEBUG = AppFlags.debugMode;

    // Utility objects
    private AccountManager userPreferences;
    private ProfileStore appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) LogHelper.logDebug(TAG, "intent: "+ Intents.describeIntent(getIntent()));

        // ensure google play services are ready
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int availability = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS shows the Play services error dialog with request code 3,
        // and cancelling it goes to StartCancelListener; onCreate carries on building the screen
        // either way.
        if (availability != ConnectionResult.SUCCESS) {
            try {
                Dialog dialog = apiAvailability.getErrorDialog(this, availability,
                        3, new StartCancelListener(this));
                dialog.show();
            }
            catch(Exception ex) {
                // Failures while building or showing the dialog are only logged, so the welcome
                // screen still loads.
                LogHelper.logErrorMessage("Error: GoogleApiAvailability: ", ex+"");
            }
        }
        appState = ProfileStore.getInstance();
        userPreferences = AccountManager.getInstance();

        // prepare the interface
        setContentView(R.layout.m_activity_start);
        getSupportActionBar().hide();
        findViewById(R.id.m_button_signin).setOnClickListener(new StartSignInClickListener(this));
        findViewById(R.id.m_button_scratch).setOnClickListener(new StartGettingStartedClickListener(this));
        final View root = findViewById(R.id.m_content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewLayoutListener(this, root));
        ((TextView)findViewById(R.id.m_signed_out_text)).setVisibility(userPreferences.isSignedOutUser() ? View.VISIBLE : View.INVISIBLE);

        // go straight on to the summary if the install timestamp is already set
        if(appState.hasInstallTimestamp()) {
            // Skips the welcome flow with no animation, no account activation and EXTRA_BOUNCE set
            // to false; finish() does not return from onCreate, so the timing session below is
            // still started.
            finishStart(false, false, false);
        }

        TimingTracker.startSession("newUser");
    }

    @Override
    protected void onDestroy() {

        // delete any cached files
        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir() returns null when external storage is unavailable, and listFiles()
        // returns null when the directory can't be read, hence both checks.
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File toDelete : files) {
                    // Only top-level entries are removed and the result of delete() is ignored;
                    // File.delete() fails on a directory that is not empty.
                    toDelete.delete();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so the app-events logger sees when this screen is
        // in the foreground.
        AppEventsLogger.activateApp(this);
        if(DEBUG) LogHelper.logDebug(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        if(DEBUG) LogHelper.logDebug(TAG, "onPause");
    }

    /**
     * Optionally records the account activation time, then either fades the interface out or
     * starts the Summary Activity.
     * @param animate whether or not to animate out the current layout
     */
    final void finishStart(boolean animate, boolean nuxStart, boolean signIn) {

        // signIn stamps the activation with the current wall-clock time in milliseconds before
        // either branch runs.
        if(signIn) userPreferences.activateAccount(System.currentTimeMillis());

        if(animate) {
            final View content = findViewById(R.id.m_content);
            final Animation fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            // On the animated path SummaryActivity is not started here; the listener receives the
            // content view and the signIn flag.
            fade.setAnimationListener(new HideViewAnimationListener(this, content, signIn));
            content.startAnimation(fade);
        }

        else {
            Intent i = new Intent(this, SummaryActivity.class);
            // nuxStart is passed as EXTRA_BOUNCE, which SummaryActivity reads once through
            // consumeBounce.
            startActivity(i.putExtra(SummaryActivity.EXTRA_BOUNCE, nuxStart));
            // Finishing removes this screen from the back stack, so Back in the summary does not
            // return to it.
            finish();
        }
    }

    final void positionLogo() {
        // The logo centre is placed at 44% of the sign-in button's top, e.g. button top 1000 px
        // and logo height 200 px give round(440) - 100 = 340 px; this cast requires the logo's
        // parent to be a LinearLayout.
        final ImageView logo = (ImageView)findViewById(R.id.m_logo);
        // centre the logo at 44% of the space above the sign in button
        int topMargin = Math.round(findViewById(R.id.m_button_signin).getTop()*.44f) - logo.getHeight()/2;
        ((LinearLayout.LayoutParams)logo.getLayoutParams()).topMargin = topMargin;
        // Changing the layout params in place does not re-lay out the view by itself, so a layout
        // pass is requested.
        logo.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            case 1:
                if(resultCode == RESULT_OK) {
                    // Request 1 moves on only if AccountManager now reports a signed-in user; a
                    // RESULT_OK without sign-in leaves the user on this screen.
                    if(userPreferences.isSignedIn()) finishStart(false, true, true);
                }
                break;

            case 2:
                if(resultCode == RESULT_OK) {
                    // Request 2 records terms version 201404 as accepted, saves it in the
                    // background and starts an account sync before activating the account and
                    // moving on; any other request code, including 3 from the Play services
                    // dialog, is ignored.
                    appState.setTermsAcceptedVersion(201404).saveAsync();
                    appState.startAccountSync();
                    finishStart(false, true, true);
                }
                break;
        }
    }
}
