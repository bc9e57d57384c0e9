package com.allalix.moves.ui.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountRegistrationTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Small steps the account screen tests share: type, click, let the main looper run, and the
 * app's own registration and sign-in to start from. The tests run AsyncTasks on the calling
 * thread (MovesServerRule.runningAsyncTasksAtOnce).
 */
final class Screens {

    private Screens() {
    }

    /** the device registered as the app does it before its first upload */
    static void register() {
        new AccountRegistrationTask(RuntimeEnvironment.getApplication()).execute();
        idle();
    }

    /** email and password sent from the sign-in screen */
    static SignInActivity signIn(String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(activity, R.id.m_account_uid, email);
        type(activity, R.id.m_account_password, password);
        click(activity, R.id.m_action_button_done);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** the dialog on screen: its message, then a press of the given button */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
