/*
 * Robolectric tests of the account status screen, its sign-out and its sign-in entry, with
 * AsyncTasks run at once by the rule. Each test sets up the device through the Screens helpers
 * register and signIn. It then opens a new activity with open and clicks or reads views by id.
 * Server-side effects are checked on rule.get(), and local state on the ProfileStore and
 * AccountManager singletons.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static com.allalix.moves.ui.phone.Screens.dialog;
import static com.allalix.moves.ui.phone.Screens.press;
import static com.allalix.moves.ui.phone.Screens.register;
import static com.allalix.moves.ui.phone.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

import java.util.concurrent.TimeUnit;

/** The account status screen, sign-out and the sign-in entry against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountStatusActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    private static AccountStatusActivity open() {
        // setup takes the activity through create, start, resume and visible, so each call
        // reflects the current account state. The test calls it again after signing in instead of
        // reusing the old instance.
        return Robolectric.buildActivity(AccountStatusActivity.class).setup().get();
    }

    private static String text(AccountStatusActivity activity, int id) {
        // Only valid for ids of TextViews in the current layout; any other id makes the cast or
        // the getText call fail.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheHistoryWithoutAnAccountAndTheEmailWithOne() {
        // A device that is registered but has no account shows create and no sign-out, and its
        // subtitle reads 0 minutes.
        register();
        AccountStatusActivity activity = open();
        assertNotNull(activity.findViewById(R.id.m_button_create));
        assertNull(activity.findViewById(R.id.m_button_signout));
        assertEquals("0 minutes", text(activity, R.id.m_subtitle));

        // The account exists on the server before signIn, so signIn can succeed. The layout then
        // swaps to the email title and the change-email button.
        rule.get().addAccount("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1");
        activity = open();
        assertEquals("ann@example.com", text(activity, R.id.m_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_change_email).getVisibility());
        assertNull(activity.findViewById(R.id.m_button_create));
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToTheStartScreen() {
        MovesServer.User user = rule.get().addAccount("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1");
        // The server's device record is found by the auth key that ProfileStore holds, so the test
        // can later check that this device was signed out.
        MovesServer.Device device = rule.get().deviceByKey(ProfileStore.getInstance().getAuthKey());
        AccountStatusActivity activity = open();

        click(activity, R.id.m_button_signout);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Idles the main looper for one second after confirming, so delayed work from sign-out
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertFalse(device.signedIn);
        assertFalse(AccountManager.getInstance().isSignedIn());
        assertFalse(ProfileStore.getInstance().isRegistered());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The user still exists on the server; sign-out only ends this device's session and local
        // registration.
        assertTrue(rule.get().users.containsKey(user.id));
    }

    @Test
    public void signInAsksToReplaceTheDataOnlyFromFifteenDaysOfHistory() {
        register();
        // created is the profile's creation time in milliseconds. Moving it back 20 minutes
        // (20·60·1000 ms) leaves too little history to ask about, so sign-in goes straight to the
        // selector.
        long created = ProfileStore.getInstance().getCreated();
        AccountStatusActivity activity = open();

        ProfileStore.getInstance().setCreated(created - 20 * 60 * 1000L);
        click(activity, R.id.m_button_signin);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInSelectorActivity.class.getName(), next.getComponent().getClassName());

        // Moving created back 20 days (20·24·60·60·1000 ms) makes sign-in ask first. No activity
        // starts until the dialog, whose message mentions 20 days, is confirmed.
        ProfileStore.getInstance().setCreated(created - 20 * 24 * 60 * 60 * 1000L);
        click(activity, R.id.m_button_signin);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Screens.message(dialog()).toString().contains("20 days"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInSelectorActivity.class.getName(), next.getComponent().getClassName());
    }
}
