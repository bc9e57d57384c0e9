/*
 * Drives MiniTutorialActivity through its single button, whose label shows the current step: each
 * tap clicks R.id.m_close, runs the main looper and reads the new label. When the fine location
 * permission is missing or the providers are off, a location step starts PermissionActivity with a
 * request kind extra ("runtime_permission" or "location_service"). Feeding that request's result
 * back moves the tutorial to the terms, and accepting them finishes it with RESULT_OK. The last
 * test drives PermissionActivity directly: runtime permission answers map to OK or CANCELED, and
 * LocationSettingsCallback outcomes either open the system location settings or start a resolution
 * whose answer is passed back.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.allalix.moves.util.Intents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The mini tutorial (location step when needed, accept terms) and the permission activity it starts. */
@RunWith(RobolectricTestRunner.class)
public class MiniTutorialActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    /**
     * The tests set permission grants and the location providers on this application, and change
     * them before building or tapping the activity that should see them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses idleFor rather than idle, which moves the looper clock 2 seconds ahead so delayed posts
     * run as well. The label is read only after that, so it reflects the step the click led to.
     */
    private static String tap(MiniTutorialActivity activity) {
        activity.findViewById(R.id.m_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((Button) activity.findViewById(R.id.m_close)).getText().toString();
    }

    /**
     * GPS and network are switched together, so "on" and "off" always cover both providers.
     */
    private void setLocation(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void locationStepAsksForThePermissionThenTermsAreAccepted() {
        // Providers are on and no permission is granted, so the permission is the only thing the
        // location step can ask for.
        setLocation(true);
        MiniTutorialActivity activity = Robolectric.buildActivity(MiniTutorialActivity.class).setup().get();
        // A freshly built tutorial shows the close label before any tap.
        assertEquals(activity.getString(R.string.m_minitutorial_button_close),
                ((Button) activity.findViewById(R.id.m_close)).getText().toString());

        // no location permission: the location step asks for it
        assertEquals(activity.getString(R.string.m_minitutorial_button_allow_location_access), tap(activity));
        // The second tap, on the location step, starts the request that is read next.
        tap(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        // The request names "runtime_permission" and asks for fine location alone.
        assertEquals("runtime_permission", request.getStringExtra(PermissionActivity.EXTRA_REQUEST));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                request.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS));

        // granted, location on: the terms
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set before the OK result is delivered, so it is already in place when the
        // activity receives it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // Lets the step change posted on the result run before the label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.m_minitutorial_button_accept),
                ((Button) activity.findViewById(R.id.m_close)).getText().toString());

        // accept: OK and the tutorial closes
        tap(activity);
        // The 3 seconds here, on top of the 2 inside tap, give 5 seconds of looper time after the
        // accept press before the result code and finishing state are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffAsksForTheLocationServiceAndPermissionGrantedSkipsTheStep() {
        // Both location permissions are granted and the providers are off, so only the location
        // service can be missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(false);
        MiniTutorialActivity off = Robolectric.buildActivity(MiniTutorialActivity.class).setup().get();
        // With the permission already granted, the step still appears because location is off.
        assertEquals(off.getString(R.string.m_minitutorial_button_allow_location_access), tap(off));
        tap(off);
        Intent request = shadowOf(off).getNextStartedActivity();
        // Providers off, so the request kind is "location_service", not "runtime_permission".
        assertEquals("location_service", request.getStringExtra(PermissionActivity.EXTRA_REQUEST));
        // A CANCELED answer still leads to the terms: refusing to turn location on does not block
        // the tutorial.
        shadowOf(off).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(off.getString(R.string.m_minitutorial_button_accept),
                ((Button) off.findViewById(R.id.m_close)).getText().toString());

        setLocation(true);
        MiniTutorialActivity on = Robolectric.buildActivity(MiniTutorialActivity.class).setup().get();
        // With the permission granted and location on, the first tap goes from the close label
        // straight to accept, skipping the location step.
        assertEquals(on.getString(R.string.m_minitutorial_button_accept), tap(on));

        // approximate location only: the step asks for fine location
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Coarse location is still granted from the start of this test; with fine denied, the step
        // appears again.
        MiniTutorialActivity coarse = Robolectric.buildActivity(MiniTutorialActivity.class).setup().get();
        tap(coarse);
        // As in the first test, the second tap starts the request.
        tap(coarse);
        assertEquals("runtime_permission",
                shadowOf(coarse).getNextStartedActivity().getStringExtra(PermissionActivity.EXTRA_REQUEST));
    }

    @Test
    public void permissionActivityAnswersTheRuntimeRequestAndOpensLocationSettings() {
        String[] wanted = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Runs once per answer, each time on a new PermissionActivity built from
        // Intents.runtimePermissionIntent.
        for (int grant : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                    Intents.runtimePermissionIntent(app, wanted)).setup().get();
            // Setting the activity up is enough for it to request the permissions named in its
            // intent.
            assertArrayEquals(wanted, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The answer is sent with the request code the activity itself used, since nothing
            // answers the request in the test.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    wanted, new int[] {grant});
            assertTrue(activity.isFinishing());
            // GRANTED gives RESULT_OK and DENIED gives RESULT_CANCELED; either way the activity
            // finishes.
            assertEquals(grant == PackageManager.PERMISSION_GRANTED ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    shadowOf(activity).getResultCode());
        }

        // Empties the application's record of started activities; each call removes one, so the
        // loop body stays empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the system's permission requests
        }

        // location service: Play services cannot answer here, so its answers are handed to the
        // activity's callback as Play services would
        ActivityController<PermissionActivity> controller =
                Robolectric.buildActivity(PermissionActivity.class, Intents.locationPermissionIntent(app)).setup();
        PermissionActivity activity = controller.get();
        // The client is only built, not connected; it is only handed to the callbacks below.
        GoogleApiClient client = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();
        // SETTINGS_CHANGE_UNAVAILABLE makes the activity open the system location source settings
        // and stay open.
        new LocationSettingsCallback(activity, client).onResult(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        // back from the settings: cancelled
        controller.pause().resume();
        // The pause and resume above model the return from the settings screen; the activity then
        // finishes with RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // a resolution dialog: its answer is passed back
        PermissionActivity dialog = Robolectric.buildActivity(PermissionActivity.class,
                Intents.locationPermissionIntent(app)).setup().get();
        // A plain "resolve" action intent inside an immutable PendingIntent, so the started
        // resolution can be recognised by its action.
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        new LocationSettingsCallback(dialog, client).onResult(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)));
        // RESOLUTION_REQUIRED makes the activity start the resolution for a result.
        assertEquals("resolve", shadowOf(dialog).getNextStartedActivityForResult().intent.getAction());
        // The OK from the resolution is passed back as the activity's own result.
        shadowOf(dialog).receiveResult(new Intent("resolve"), Activity.RESULT_OK, new Intent());
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }
}
