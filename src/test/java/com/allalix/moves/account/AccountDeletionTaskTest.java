package com.allalix.moves.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.MovesApiProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDeletionTaskTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    @Test
    public void refusedPasswordKeepsTheAccountAndItsData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new AccountRegistrationTask(context).execute();
        MovesApiProvider.getApiInstance(context).createEmailCredentials("ann@example.com", "secret1");
        AccountManager.getInstance().signInWithEmail("ann@example.com", false);
        // A one-element array lets the anonymous listener record the outcome; it stays null if
        // neither callback runs.
        String[] outcome = {null};

        new AccountDeletionTask(context, "wrong-one", new AccountDeletionListener() {
            @Override
            public void onAccountDeleted() {
                outcome[0] = "deleted";
            }

            @Override
            public void onDeleteFailed() {
                outcome[0] = "failed";
            }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("failed", outcome[0]);
        assertTrue(AccountManager.getInstance().isSignedIn());
        assertTrue(ProfileStore.getInstance().isRegistered());
        assertTrue(rule.get().users.containsKey(Long.parseLong(ProfileStore.getInstance().getUserId())));
    }
}
