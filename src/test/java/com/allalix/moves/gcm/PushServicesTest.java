/*
 * Robolectric tests for the two push services: each first checks that the app's manifest routes
 * the push intent to the expected service, then builds that service with the intent and runs it. A
 * push message must post notification 1 with the message text, and sending that notification's
 * content intent must start the summary activity. A token refresh must store a token in the
 * profile store, and the profile sync that follows must deliver that token into the preferences of
 * the user registered on the stub server.
 */
package com.allalix.moves.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.stubs.server.MovesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and push tokens, delivered to the services the manifest names for them. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = MovesApplication.getContext();

    /** the manifest's service for the intent, as the push service resolves it */
    private String serviceFor(Intent intent) {
        // setPackage limits the lookup to this app and changes the given intent itself, so the
        // intent later passed to the service carries the package as well.
        return context.getPackageManager().resolveService(intent.setPackage(context.getPackageName()), 0)
                .serviceInfo.name;
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapOpensTheSummary() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000").putExtra("message", "Your week in review");
        assertEquals(MovesGcmListenerService.class.getName(), serviceFor(push));

        // Delivers the push as a start command with flags 0 and start id 1.
        Robolectric.buildService(MovesGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Your week in review", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent and idling the main looper must start the summary activity.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshStoresATokenThatTheNextProfileUploadCarries() throws Exception {
        // Registers a user on the stub server, whose stored profile is read after the sync.
        MovesServer.User user = rule.register();
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        assertEquals(MovesInstanceIDListenerService.class.getName(), serviceFor(refresh));

        Robolectric.buildService(MovesInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        // the fetch runs on the application handler
        shadowOf(Looper.getMainLooper()).idle();
        String token = ProfileStore.getInstance().getGcmToken();
        assertNotNull(token);

        // the fetch stages the profile's dirty flag, which the app's next save of the store writes
        ProfileStore.getInstance().saveAsync();
        // Queues a profile sync and runs it with a new AccountSyncService; the token must then
        // appear under preferences.gcm.token of the server-side profile.
        context.startService(AccountSyncService.profileSyncIntent());
        TestApp.runStartedServices(null, AccountSyncService.class);
        assertEquals(token, user.profile.getAsJsonObject("preferences").getAsJsonObject("gcm")
                .get("token").getAsString());
    }
}
