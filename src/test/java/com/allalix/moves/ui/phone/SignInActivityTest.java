/*
 * Tests SignInActivity against the server that MovesServerRule provides, with AsyncTasks run at
 * once so each sign-in returns with the server's answer already applied. A good password finishes
 * the screen with RESULT_OK and stores the session in AccountManager and ProfileStore. The
 * selector that started the form then finishes with OK too. A wrong password shows an error dialog
 * and leaves the screen open. Another device on the account brings a confirmation dialog, and
 * confirming it signs in.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static com.allalix.moves.ui.phone.Screens.dialog;
import static com.allalix.moves.ui.phone.Screens.message;
import static com.allalix.moves.ui.phone.Screens.press;
import static com.allalix.moves.ui.phone.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.stubs.server.MovesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Email sign-in on the sign-in screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    /**
     * Java runs field initializers in order, so this line relies on the rule field above being set
     * already. Each test instance adds its own account.
     */
    private final MovesServer.User user = rule.get().addAccount("ann@example.com", "secret1");

    @Test
    public void signInFromTheSelectorStoresTheSessionAndClosesIt() {
        // Opens the selector with the action and source strings as given; the email button is then
        // expected to start SignInActivity for a result.
        SignInSelectorActivity selector = Robolectric.buildActivity(SignInSelectorActivity.class,
                SignInSelectorActivity.createIntent("ACTION_FB_CREATE_NORMAL", "accountSignIn")).setup().get();
        click(selector, R.id.m_email_login_button);
        // The form intent is kept so its result can be fed back to the selector at the end.
        Intent form = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), form.getComponent().getClassName());

        // The form runs as a separately built SignInActivity; the selector sees only the result
        // delivered below.
        SignInActivity activity = signIn("ann@example.com", "secret1");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AccountManager.getInstance().isSignedIn());
        assertEquals("ann@example.com", AccountManager.getInstance().getEmail());
        // The stored user id is the server's numeric account id as a string.
        assertEquals(String.valueOf(user.id), ProfileStore.getInstance().getUserId());
        // The auth key kept by ProfileStore finds a device on the server, and that device is
        // marked signed in.
        assertTrue(rule.get().deviceByKey(ProfileStore.getInstance().getAuthKey()).signedIn);

        // An OK result from the form makes the selector finish with OK.
        shadowOf(selector).receiveResult(form, Activity.RESULT_OK, null);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() {
        SignInActivity activity = signIn("ann@example.com", "wrong-one");

        assertFalse(activity.isFinishing());
        // A wrong password shows the text of R.string.m_account_error_bad_email and leaves no
        // session.
        assertEquals(activity.getString(R.string.m_account_error_bad_email), message(dialog()).toString());
        assertFalse(AccountManager.getInstance().isSignedIn());
    }

    @Test
    public void deviceConflictAsksThenSignsInOnConfirm() {
        // A second device on the account makes sign-in ask before going on.
        rule.get().addDevice(user, "Other Phone");

        SignInActivity activity = signIn("ann@example.com", "secret1");
        assertFalse(activity.isFinishing());
        // The confirmation names the other device.
        assertTrue(message(dialog()).toString().contains("Other Phone"));

        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AccountManager.getInstance().isSignedIn());
        // After confirming, exactly one device remains on the server.
        assertEquals(1, rule.get().devices.size());
    }
}
