/*
 * Drives each account form that SimpleAccountActivity opens from the sign-in or account status
 * screens. It checks both what the form does and the state left on the rule's server and in the
 * app singletons. Each test signs in or registers through the Screens helpers. `follow` then
 * clicks a button and builds the form from the intent that click started, so the form gets
 * whatever extras the button put there. Fields are filled with `type`, forms are submitted with
 * `click`, and confirmation dialogs are answered with `press` on the latest dialog. Deletions
 * advance the main looper before their checks.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static com.allalix.moves.ui.phone.Screens.dialog;
import static com.allalix.moves.ui.phone.Screens.error;
import static com.allalix.moves.ui.phone.Screens.press;
import static com.allalix.moves.ui.phone.Screens.register;
import static com.allalix.moves.ui.phone.Screens.signIn;
import static com.allalix.moves.ui.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * The account forms the status and sign-in screens open in SimpleAccountActivity: forgot
 * password, change email and password, export data, delete account, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAccountActivityTest {

    /**
     * A fresh MovesServerRule for each test; `get()` returns the server whose `mails`, `users` and
     * account fields the assertions read directly.
     */
    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    /**
     * Field initializers run in textual order, so the rule above already exists here; every test
     * starts with this account, and tests change or check its fields in place.
     */
    private final MovesServer.User user = rule.get().addAccount("ann@example.com", "secret1");

    /** the form a button of the given screen opens */
    private static SimpleAccountActivity follow(Activity from, int button) {
        // Robolectric does not launch activities, so the click only queues an intent.
        click(from, button);
        // `getNextStartedActivity` consumes the queued intent, so a second call would not return
        // it again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SimpleAccountActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, which decide which form is shown;
        // `setup` takes the activity through create, start and resume.
        return Robolectric.buildActivity(SimpleAccountActivity.class, intent).setup().get();
    }

    private static AccountStatusActivity status() {
        // Built from a default intent after the test has signed in, so the screen shows that
        // account's buttons.
        return Robolectric.buildActivity(AccountStatusActivity.class).setup().get();
    }

    @Test
    public void forgotPasswordSendsTheResetMailForTheTypedEmail() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The email typed on the sign-in screen is expected to reach the form's email field, which
        // the assertion below checks.
        type(signIn, R.id.m_account_uid, "ann@example.com");
        SimpleAccountActivity form = follow(signIn, R.id.m_forgot_password);
        assertEquals("ann@example.com", ((TextView) form.findViewById(R.id.m_account_uid)).getText().toString());

        click(form, R.id.m_action_button_done);
        // Exactly one mail is recorded, compared as JSON text, so the key order of `to` then
        // `kind` matters.
        assertEquals("{\"to\":\"ann@example.com\",\"kind\":\"reset\"}", rule.get().mails.get(0).toString());
        // The form is only checked for finishing after the confirmation dialog is accepted with
        // its positive button.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void changeEmailOfAnUnconfirmedAccount() {
        // An unconfirmed account; the new email must then show both in the server's record and in
        // AccountManager.
        user.emailVerified = false;
        signIn("ann@example.com", "secret1");
        SimpleAccountActivity form = follow(status(), R.id.m_button_change_email);

        type(form, R.id.m_account_uid, "ann.new@example.com");
        click(form, R.id.m_action_button_done);

        assertTrue(form.isFinishing());
        assertEquals("ann.new@example.com", user.email);
        assertEquals("ann.new@example.com", AccountManager.getInstance().getEmail());
    }

    @Test
    public void changePassword() {
        signIn("ann@example.com", "secret1");
        SimpleAccountActivity form = follow(status(), R.id.m_button_change_password);
        // no email field on this form, and no label for one
        assertEquals(View.GONE, form.findViewById(R.id.m_email_title).getVisibility());

        // The current password comes first, then the new one twice, matching.
        type(form, R.id.m_account_password, "secret1");
        type(form, R.id.m_account_password_new, "secret2!");
        type(form, R.id.m_account_password_new_again, "secret2!");
        click(form, R.id.m_action_button_done);

        assertTrue(form.isFinishing());
        assertEquals("secret2!", user.password);
    }

    @Test
    public void exportDataOpensTheExportPage() {
        signIn("ann@example.com", "secret1");
        SimpleAccountActivity form = follow(status(), R.id.m_button_export_data);

        // The export form's link button starts an ACTION_VIEW intent for the export page rather
        // than another form.
        click(form, R.id.m_button_export_data_url);
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://service.example/export", view.getDataString());
    }

    @Test
    public void deleteAccountAsksForThePasswordThenDeletesAndSignsOut() {
        signIn("ann@example.com", "secret1");
        SimpleAccountActivity form = follow(status(), R.id.m_button_form_delete_account);

        // A wrong password shows an error on the confirm field and leaves the user on the server;
        // the same form is then reused with the right password.
        type(form, R.id.m_delete_confirm_text, "wrong-one");
        click(form, R.id.m_button_form_delete_account);
        assertEquals(form.getString(R.string.m_account_delete_error_password), error(form, R.id.m_delete_confirm_text));
        assertTrue(rule.get().users.containsKey(user.id));

        type(form, R.id.m_delete_confirm_text, "secret1");
        click(form, R.id.m_button_form_delete_account);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // One second of main-looper time lets work posted after the confirmation, such as the
        // sign-out and the start of StartActivity, run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertFalse(rule.get().users.containsKey(user.id));
        assertFalse(ProfileStore.getInstance().isRegistered());
        assertTrue(form.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAnonymousAccountTakesTheKeyword() {
        register();
        // The anonymous account is found by the stored user id, parsed here to look it up on the
        // server afterwards.
        long userId = Long.parseLong(ProfileStore.getInstance().getUserId());
        SimpleAccountActivity form = follow(status(), R.id.m_button_delete);

        type(form, R.id.m_delete_confirm_text, "delete");
        // Lower-case "delete" leaves the delete button disabled, while upper-case "DELETE" is
        // accepted below.
        assertFalse(form.findViewById(R.id.m_button_form_delete_account).isEnabled());
        type(form, R.id.m_delete_confirm_text, "DELETE");
        click(form, R.id.m_button_form_delete_account);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertFalse(rule.get().users.containsKey(userId));
        assertFalse(ProfileStore.getInstance().isRegistered());
        assertTrue(form.isFinishing());
    }
}
