/*
 * Hosts a single account fragment chosen by class name in the launching intent and reacts to what
 * those fragments report. Password and email changes show a toast and finish. Deletion goes
 * through a password check, then a confirm dialog, then a progress dialog. Confirming signs an
 * unregistered profile out directly; a registered one runs AccountDeletionTask with the
 * confirmation string kept from the password step. addFadeOverlay fades the content and the action
 * bar to black over 250 ms and leaves the end of the animation to its listener, while a network
 * error dismisses the progress dialog before the base handling runs.
 */
package com.allalix.moves.ui.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountDeletionTask;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.account.DeleteAccountFragment;
import com.allalix.moves.ui.account.DeleteAnonymousAccountFragment;
import com.allalix.moves.ui.account.ExportDataFragment;
import com.allalix.moves.ui.common.DialogHelper;

public class SimpleAccountActivity extends BaseAccountActivity {


    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame addFadeOverlay draws its black view into.
        contentFrame = (FrameLayout) findViewById(R.id.content);

        // Set by newIntent; if the extra is missing, Class.forName receives null and throws a
        // NullPointerException.
        String fragmentClassName = getIntent().getStringExtra("fragmentClass");

        try {
            Class fragmentClass = Class.forName(fragmentClassName);

            // adjusting window for autoResize mode to work properly
            if (fragmentClass == DeleteAccountFragment.class
                || fragmentClass == DeleteAnonymousAccountFragment.class
                || fragmentClass == ExportDataFragment.class)
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // The simple class name becomes the fragment tag, so ExportDataFragment is shown under
            // the tag "ExportDataFragment".
            showFragment(fragmentClass.getSimpleName(), fragmentClass, false);
        } catch (ClassNotFoundException ex) {
            // An unknown class name stops creation with an exception instead of showing an empty
            // screen.
            throw new IllegalArgumentException("could not create account fragment from: " + fragmentClassName);
        }
    }

    // interface

    public static Intent newIntent(Context context, Class fragmentClass, Bundle extra) {
        // The extras are added after the class name, so a "fragmentClass" key inside extra would
        // overwrite it.
        return new Intent(context, SimpleAccountActivity.class)
            .putExtra("fragmentClass", fragmentClass.getName())
            .putExtras(extra);
    }


    // callbacks for delegated tasks in application fragments

    @Override
    public void onChangePasswordCompleted() {
        Toast.makeText(this, R.string.m_account_change_password_completed_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onChangeEmailCompleted() {
        Toast.makeText(this, R.string.m_account_change_email_completed_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    // dialog result handlers

    @Override
    public void onPositive(DialogFragment dialog) {
        String fragmentTag = dialog.getTag();

        // Only the delete confirmation is handled here; every other dialog goes to the base class.
        if ("deleteAccountFragment".equals(fragmentTag)) {
            // The arguments make the dialog indeterminate and not cancelable, so the user cannot
            // dismiss it while deletion runs.
            progressDialog = ProgressDialog.show(
                this, getString(R.string.m_account_delete_progress_dialog_title),
                getString(R.string.m_account_delete_progress_dialog_message), true, false);

            // An unregistered profile skips the deletion task and is signed out directly.
            if (!ProfileStore.getInstance().isRegistered()) {
                AccountManager.getInstance().signOut();
            } else {
                // Uses the confirmation stored by onPasswordValidatedForDataDeletion, which must
                // run before this dialog is confirmed.
                new AccountDeletionTask(this, deleteConfirmation, new SimpleAccountSignOutCallback(this))
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            super.onPositive(dialog);
        }
    }

    final void addFadeOverlay() {
        // A full-size black view that starts fully transparent, placed on top of the content.
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        view.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        view.setAlpha(0.0f);
        contentFrame.addView(view);

        // The action bar gets its own black drawable at alpha 0 so that it fades together with the
        // view. Drawable alpha runs as an int from 0 to 255, while view alpha is a float from 0 to
        // 1.
        final ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(colorDrawable);

        ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(view, "alpha",
            0.0f, 1.0f);
        ObjectAnimator actionBarAnimator = ObjectAnimator.ofInt(
            colorDrawable, "alpha", 0, 255);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(viewAnimator, actionBarAnimator);
        animatorSet.setDuration(250L);
        // The listener receives the action bar; what happens when the fade ends is up to it.
        animatorSet.addListener(new SignOutFinishAnimationListener(this, actionBar));
        animatorSet.start();
    }
    
    // password validation handler

    @Override
    public void onPasswordValidatedForDataDeletion(String deleteConfirmation) {

        // keep the actual deletion confirmation in memory

        this.deleteConfirmation = deleteConfirmation;

        // ask the user to confirm he/she means it

        AlertDialogFragment.newInstance(
            getString(R.string.m_account_delete_dialog_title), 
            getString(R.string.m_account_delete_dialog_message), 
            getString(R.string.m_account_delete_dialog_confirm),
            getString(R.string.m_dialog_button_cancel),
            true, null)
        .show(getSupportFragmentManager(), "deleteAccountFragment");
    }

    @Override
    public void onNetworkError() {
        // The progress dialog from a deletion is dismissed before the base class handles the
        // network error.
        DialogHelper.dismissSafely(progressDialog);
        super.onNetworkError();
    }

    // instance members

    private String deleteConfirmation;

    /**
     * Set when deletion is confirmed in onPositive and dismissed on a network error.
     */
    ProgressDialog progressDialog;
    private FrameLayout contentFrame;

}
