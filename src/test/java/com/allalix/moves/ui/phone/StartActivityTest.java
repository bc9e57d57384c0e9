/*
 * Follows the first run end to end: StartActivity's from-scratch button, the mini tutorial, the
 * summary screen and the upload service that registers the device. Location permission and both
 * providers are enabled, and the server is given an experiment group, before the start screen is
 * built. Robolectric launches neither activities nor services, so each started intent is captured
 * through `shadowOf` and built by hand, and the tutorial's result is fed back with
 * `receiveResult`. The main looper is advanced with `idleFor` wherever the screens post delayed
 * work.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.allalix.moves.ExperimentManager;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.service.UploadService;
import com.allalix.stubs.server.MovesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * A new user starting from scratch: tutorial, terms, the summary, and the device registered with
 * its experiment groups.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    @Test
    public void startFromScratchTakesTheTutorialAndTermsToTheSummary() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(MovesApplication.getLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(MovesApplication.getLocationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This group exists only on the server; the last assertion shows it reached
        // ExperimentManager through the registration.
        rule.get().abGroups.put("useoftime_exp1", 1);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        click(start, R.id.m_button_scratch);
        // The tutorial is started for a result, so its intent is taken from
        // `getNextStartedActivityForResult` and reused later to deliver that result.
        Intent tutorialIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        MiniTutorialActivity tutorial = Robolectric.buildActivity(MiniTutorialActivity.class, tutorialIntent).setup().get();
        // The first tap on the close button turns it into the accept button once the looper has
        // run; the second tap accepts.
        click(tutorial, R.id.m_close);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(tutorial.getString(R.string.m_minitutorial_button_accept),
                ((TextView) tutorial.findViewById(R.id.m_close)).getText().toString());
        click(tutorial, R.id.m_close);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // Feeding RESULT_OK back with the same intent lets StartActivity store terms version
        // 201404 and the install time, then start the summary.
        shadowOf(start).receiveResult(tutorialIntent, Activity.RESULT_OK, null);
        Intent summary = shadowOf(start).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(201404, ProfileStore.getInstance().getTermsAcceptedVersion());
        assertTrue(ProfileStore.getInstance().hasInstallTimestamp());

        // the summary asks for an upload, which registers the device first
        Robolectric.buildActivity(SummaryActivity.class, summary).setup();
        Intent upload;
        do {
            // Other services may be started first; this skips them until one equals the upload
            // intent by `filterEquals`, which compares action, data, type, class and categories
            // but not extras.
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.createUploadIntent(start).filterEquals(upload));
        ServiceController<UploadService> service =
                Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // The service works off the main thread: poll every 20 ms, up to 500 times (ten seconds),
        // until it stops itself, then destroy it.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        service.destroy();
        // The device registered under the stored auth key must belong to the stored user id.
        MovesServer.Device device = rule.get().deviceByKey(ProfileStore.getInstance().getAuthKey());
        assertEquals(ProfileStore.getInstance().getUserId(), String.valueOf(device.userId));
        // the registration fetches the experiment groups
        assertEquals(1, ExperimentManager.getInstance().getGroup("useoftime_exp1"));
    }
}
