/*
 * Account settings screen that shows the actions fragment when signed in and the empty-state
 * fragment otherwise, choosing again in every onResume so it reflects changes made on other
 * screens. Clicks from those fragments open the other account screens, while sign-out, and sign-in
 * after the stale-data threshold, first go through confirmation dialogs whose positive answer
 * arrives in onPositive. Sign-out shows a progress dialog stored in progressDialog and runs
 * SignOutTask with an AccountStatusSignOutCallback holding this activity. fadeInOverlay fades a
 * black overlay over the content and action bar, handing the end of the animation to
 * AccountStatusExitListener.
 */
package com.allalix.moves.ui.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.SignOutTask;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.account.AccountActionsFragment;
import com.allalix.moves.ui.account.AccountEmptyFragment;
import com.allalix.moves.ui.account.ChangePasswordFragment;
import com.allalix.moves.ui.account.DeleteAccountFragment;
import com.allalix.moves.ui.account.DeleteAnonymousAccountFragment;
import com.allalix.moves.ui.account.ExportDataFragment;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.ResourceStrings;

import java.util.concurrent.Executor;

/**
 * Account screen that shows actions when signed in and an empty state otherwise. Its dialogs are
 * told apart by the tags "signOutFragment" and "signInFragment" in onPositive.
 */
public class AccountStatusActivity extends BaseAccountActivity {

    private static final String TAG = LogHelper.tagFor(AccountStatusActivity.class);


    /**
     * The R.id.content frame of the base class layout; it is looked up after super.onCreate has
     * set that layout, and fadeInOverlay adds its overlay here.
     */
    private FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentFrame = (FrameLayout) findViewById(R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (account.isSignedIn()) {
            showFragment(null, AccountActionsFragment.class, false);
        } else {
            showFragment(null, AccountEmptyFragment.class, false);
        }
    }

    @Override
    public void onCreateAccountClick() {
        // Starts the "accountCreation" timing session and records the settings impression before
        // the creation selector records its own step.
        TimingTracker.startSession("accountCreation");
        TimingTracker.recordStep("accountCreation",
                "impression", "setting");
        Intent intent = new Intent(this, CreateAccountSelectorActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSignInClick() {

        ProfileStore profile = ProfileStore.getInstance();
        int historyMinutes = profile.getMinutesSinceFirstUse();

        // Once the days since first use reach the stale-data threshold, the user must confirm
        // discarding the recorded history before signing in.
        if (profile.getDaysSinceFirstUse() >= profile.getStaleDataDays()) {
            // Confirming this dialog starts the same sign-in flow as the else branch, from
            // onPositive.
            String message = getDiscardDataMessage(historyMinutes);
            String positiveButton = getString(R.string.m_account_signin_discard_data_positive_button);
            String negativeButton = getString(R.string.m_dialog_button_cancel);

            AlertDialogFragment.newInstance(null, message, positiveButton, negativeButton, true, null)
                    .show(getSupportFragmentManager(), "signInFragment");
        } else {
            TimingTracker.startSession("accountSignIn");

            Intent signInIntent = SignInSelectorActivity.createIntent(
                    "ACTION_FB_CREATE_NORMAL",
                    "accountSignIn");
            startActivity(signInIntent);
        }
    }

    @Override
    public void onSignOutClick() {
        String title = getString(R.string.m_account_signout_dialog_title);
        // With a null message the sign-out dialog shows only its title and buttons.
        String message = null;
        String positiveButton = getString(R.string.m_account_signout_dialog_positive_button);
        String negativeButton = getString(R.string.m_dialog_button_cancel);

        AlertDialogFragment.newInstance(title, message, positiveButton, negativeButton, true, null)
                .show(getSupportFragmentManager(), "signOutFragment");
    }

    @Override
    public void onChangeEmailClick() {
        startActivity(Intents.accountIntent(this));
    }

    @Override
    public void onChangePasswordClick() {
        startActivity(SimpleAccountActivity.newIntent(this, ChangePasswordFragment.class, Bundle.EMPTY));
    }

    @Override
    public void onChangeEmailCompleted() {
        Toast.makeText(this, R.string.m_account_change_email_completed_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onExportDataClick() {
        // When not signed in the click does nothing.
        if (account.isSignedIn()) {
            startActivity(SimpleAccountActivity.newIntent(this, ExportDataFragment.class, Bundle.EMPTY));
        }
    }

    @Override
    public void onDeleteAccountClick() {
        // Only a signed-in email account gets the regular delete screen; any other state gets the
        // anonymous-account deletion screen.
        if (account.isSignedIn() && account.hasEmailAccount()) {
            startActivity(SimpleAccountActivity.newIntent(this, DeleteAccountFragment.class, Bundle.EMPTY));
        } else {
            startActivity(SimpleAccountActivity.newIntent(this, DeleteAnonymousAccountFragment.class, Bundle.EMPTY));
        }
    }

    /**
     * Puts the formatted history length, from the minutes since first use, into the discard-data
     * message.
     */
    private String getDiscardDataMessage(int historyMinutes) {
        Resources res = getResources();

        return getString(R.string.m_account_signin_discard_data_msg,
                ResourceStrings.formatHistoryLength(res, historyMinutes));
    }

    /**
     * Requires onCreate to have run, for contentFrame, and an action bar. The overlay fills the
     * frame and the action bar gets a black background, both starting fully transparent and
     * turning opaque together over 250 ms.
     */
    final void fadeInOverlay() {

        View overlay = new View(this);
        overlay.setBackgroundColor(Color.BLACK);
        int matchParent = FrameLayout.LayoutParams.MATCH_PARENT;
        overlay.setLayoutParams(new FrameLayout.LayoutParams(matchParent, matchParent));
        overlay.setAlpha(0f);
        contentFrame.addView(overlay);

        ColorDrawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(0);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(background);

        ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
        // A view's alpha is a float from 0 to 1, while a drawable's alpha is an int from 0 to 255,
        // hence the two ranges.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(background, "alpha", 0, 255);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(overlayAnimator, backgroundAnimator);
        set.setDuration(250);
        set.addListener(new AccountStatusExitListener(this, actionBar));
        set.start();
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        String tag = dialog.getTag();

        if ("signOutFragment".equals(tag)) {
            // An indeterminate dialog that cannot be cancelled, so it stays up until the sign-out
            // callback acts; its title string also serves as its message.
            progressDialog = ProgressDialog.show(this,
                    getString(R.string.m_account_signout_progress_dialog_title),
                    getString(R.string.m_account_signout_progress_dialog_title),
                    true,
                    false);

            // The serial executor runs these tasks one at a time, in submission order.
            Executor executor = AsyncTask.SERIAL_EXECUTOR;
            SignOutTask task = new SignOutTask(this, new AccountStatusSignOutCallback(this));
            task.executeOnExecutor(executor);
        }
        else if ("signInFragment".equals(tag)) {
            TimingTracker.startSession("accountSignIn");

            Intent signInIntent = SignInSelectorActivity.createIntent(
                                "ACTION_FB_CREATE_NORMAL",
                                "accountSignIn");
            startActivity(signInIntent);
        }
    }


    /**
     * The sign-out progress dialog, null until a sign-out is first confirmed; it is
     * package-visible, not private.
     */
    ProgressDialog progressDialog;
}
