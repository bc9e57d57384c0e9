/*
 * Robolectric tests of email account creation, with AsyncTasks run at once by the rule. The first
 * test clicks through the selector into the form it starts and fills the form with Screens.type.
 * It checks the server's user, ProfileStore and AccountManager, then hands the form's result back
 * to the selector. The second test covers the form's checks: email format when focus leaves the
 * field, password length while typing, and the server's refusal of an email already in use.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static com.allalix.moves.ui.phone.Screens.error;
import static com.allalix.moves.ui.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** Creating an email account from the account creation selector against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    @Test
    public void createRegistersTheDeviceStoresTheEmailAndClosesTheSelector() {
        CreateAccountSelectorActivity selector =
                Robolectric.buildActivity(CreateAccountSelectorActivity.class).setup().get();
        click(selector, R.id.m_email_login_button);
        // The form is built from the exact intent the selector started for a result, so it gets
        // the extras the selector sent.
        Intent form = shadowOf(selector).getNextStartedActivityForResult().intent;
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class, form).setup().get();

        type(activity, R.id.m_account_uid, "new@example.com");
        type(activity, R.id.m_account_password, "longenough");
        click(activity, R.id.m_action_button_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MovesServer.User user = rule.get().userByEmail("new@example.com");
        // ProfileStore keeps the server's user id as a string, and a new account starts
        // unverified.
        assertEquals(String.valueOf(user.id), ProfileStore.getInstance().getUserId());
        assertEquals("longenough", user.password);
        assertEquals("new@example.com", AccountManager.getInstance().getEmail());
        assertFalse(AccountManager.getInstance().isVerified());

        // Delivering RESULT_OK to the selector as the form's result must make it finish with
        // RESULT_OK as well.
        shadowOf(selector).receiveResult(form, Activity.RESULT_OK, null);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
    }

    @Test
    public void invalidEmailShortPasswordAndExistingEmailShowTheirMessages() {
        rule.get().addAccount("taken@example.com", "secret1");
        // An account with this email already exists on the server. The form is built without
        // selector extras.
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();

        type(activity, R.id.m_account_uid, "not-an-email");
        // Moving focus to the password field is what triggers the email check here.
        activity.findViewById(R.id.m_account_password).requestFocus();
        assertEquals(activity.getString(R.string.m_account_error_invalid_email), error(activity, R.id.m_account_uid));

        type(activity, R.id.m_account_uid, "taken@example.com");
        type(activity, R.id.m_account_password, "short");
        // A five-letter password shows the empty-password microcopy and keeps Done disabled. Ten
        // letters, typed next, is enough to enable it.
        assertEquals(activity.getString(R.string.m_account_microcopy_account_password_empty),
                ((TextView) activity.findViewById(R.id.m_microcopy)).getText().toString());
        assertFalse(activity.findViewById(R.id.m_action_button_done).isEnabled());

        type(activity, R.id.m_account_password, "longenough");
        click(activity, R.id.m_action_button_done);
        // The taken email is only caught by the server's answer. The form stays open with the
        // error on the email field, and no email is stored locally.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.m_account_error_email_already_exists), error(activity, R.id.m_account_uid));
        assertNull(AccountManager.getInstance().getEmail());
    }
}
