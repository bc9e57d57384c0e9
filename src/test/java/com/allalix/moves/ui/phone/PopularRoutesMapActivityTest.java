/*
 * Tests PopularRoutesMapActivity's gate before the map and the route overlays per tab. open builds
 * the screen and runs the looper so its first request is recorded. answer checks the next request
 * made for a result (PermissionActivity, request code, request kind) and always returns RESULT_OK,
 * so the permission and provider state set on the application decides the outcome. overlayActivity
 * reads the map's one tile overlay by reflection and returns the activity type of its
 * ActivityMapTileProvider.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PopularRoutesMapActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    static PopularRoutesMapActivity open() {
        PopularRoutesMapActivity a = Robolectric.buildActivity(PopularRoutesMapActivity.class).setup().get();
        // Runs work posted during setup, so the permission request is already recorded when answer
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Answers the screen's request (PermissionActivity) with the given code. */
    static void answer(PopularRoutesMapActivity a, String request, int requestCode) {
        // In these tests, code 2 goes with "runtime_permission" and code 3 with
        // "location_service".
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(request, asked.intent.getStringExtra(PermissionActivity.EXTRA_REQUEST));
        // The result is always OK, whatever the state of permissions or location.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String overlayActivity(GoogleMap map) {
        // Private fields are read by name, so renaming them breaks this helper. Exactly one
        // overlay is expected, so a tab switch must leave a single overlay, not add one.
        List<TileOverlay> overlays = ReflectionHelpers.getField(map, "tileOverlays");
        assertEquals(1, overlays.size());
        TileProvider provider = ReflectionHelpers.getField(overlays.get(0), "tileProvider");
        // The cast fails unless the overlay's provider is an ActivityMapTileProvider.
        return ((ActivityMapTileProvider) provider).activityType;
    }

    @Test
    public void showsRoutesOfTheChosenTabOnceLocationIsAllowed() {
        PopularRoutesMapActivity a = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is granted before the answer, so the gate lets the screen through to the
        // map.
        answer(a, "runtime_permission", 2);

        // the map is handed over, hidden until the first fix
        GoogleMap map = ReflectionHelpers.getField(a, "googleMap");
        // No fix is given in this test, so the map view stays GONE.
        assertEquals(View.GONE, a.findViewById(R.id.m_popular_routes_map).getVisibility());

        // each tab puts its activity's routes on the map as the one tile overlay
        TabLayout tabs = (TabLayout) a.findViewById(R.id.m_popular_routes_activity_tab);
        // Tabs map 0 to "wlk", 1 to "run" and 2 to "cyc". The order 1, 2, 0 makes every check
        // follow a switch away from another tab.
        tabs.getTabAt(1).select();
        assertEquals("run", overlayActivity(map));
        tabs.getTabAt(2).select();
        assertEquals("cyc", overlayActivity(map));
        tabs.getTabAt(0).select();
        assertEquals("wlk", overlayActivity(map));
    }

    @Test
    public void closesWhenPermissionOrLocationIsRefused() {
        PopularRoutesMapActivity a = open();
        // No permission is granted, so even an OK answer closes the screen: the result code alone
        // does not let it through.
        answer(a, "runtime_permission", 2);
        assertTrue(a.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so once the permission is granted the screen asks for the
        // location service with code 3.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        a = open();
        answer(a, "location_service", 3);
        assertTrue(a.isFinishing());
        // A screen closed at the gate never receives the map.
        assertNull(ReflectionHelpers.getField(a, "googleMap"));
    }
}
