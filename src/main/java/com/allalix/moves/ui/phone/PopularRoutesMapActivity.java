/*
 * Shows a map centred on the device's current position, with a tile overlay of popular routes for
 * one of three activity types. On each resume it checks fine-location permission first and device
 * location second, sending the user to a permission or settings screen when either is missing, and
 * only then asks for the map asynchronously. When the map is ready it hides the map view and
 * connects the location client. Once connected it requests high-accuracy updates; the first fix
 * centres the camera, shows the map and draws the overlay for the selected index. The client is
 * disconnected on every pause, and the next resume that passes the checks goes through onMapReady
 * and connects it again.
 */
package com.allalix.moves.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.Intents;

import java.util.Arrays;
import java.util.List;

public class PopularRoutesMapActivity extends MovesActivity implements GoogleApiClient.ConnectionCallbacks,
        LocationListener, OnMapReadyCallback {

    static final String logTag = LogHelper.tagFor(PopularRoutesMapActivity.class);
    /**
     * selectedIndex indexes into this list when the overlay is drawn, so index 1 picks "run"; an
     * index above 2 makes get throw IndexOutOfBoundsException.
     */
    static final List<String> activityTypes = Arrays.asList("wlk", "run", "cyc");

    private MapFragment mapFragment;
    /**
     * Location updates are only requested after onMapReady has stored this, so onLocationChanged
     * finds it set.
     */
    private GoogleMap googleMap; // initialized when map is ready
    private View mapView;
    private GoogleApiClient mApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Starts at 0, so the first fix draws the "wlk" overlay unless the index has been changed
     * before then.
     */
    int selectedIndex;
    /**
     * Kept so showRouteOverlay can remove the previous overlay before it adds the next one.
     */
    private TileOverlay routeOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_popular_routes_map);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.m_actionbar_background_map_color)));

        // Only connection callbacks are registered here; connect is deferred to onMapReady, so no
        // location is requested before the map exists.
        mApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // Only the first fix is used, because onLocationChanged removes the updates as soon as it
        // runs.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        TabLayout tabs = (TabLayout) findViewById(R.id.m_popular_routes_activity_tab);
        tabs.setOnTabSelectedListener(new PopularRoutesTabListener(this));

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.m_popular_routes_map);
        // The same fragment's view, looked up by id so it can be hidden until the camera has been
        // positioned.
        mapView = findViewById(R.id.m_popular_routes_map);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each branch that starts another screen continues in onActivityResult, with request code
        // 2 for the permission screen and 3 for the settings screen.
        if (!MovesApplication.hasFineLocationPermission()) {
            requestLocationPermission();
        } else if (!MovesApplication.isLocationEnabled()) {
            requestLocationSettings();
        } else {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onPause() {
        mApiClient.disconnect();
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Checked again because the state can change while the map loads; setMyLocationEnabled
        // below needs the permission.
        if (!MovesApplication.isLocationEnabled() || !MovesApplication.hasFineLocationPermission()) {
            finish();
            return;
        }

        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);
        // Kept hidden until the first fix moves the camera, so the default map position is never
        // on screen.
        mapView.setVisibility(View.GONE);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);

        // Connecting only here means a location can only arrive after googleMap has been assigned.
        mApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Connection is asynchronous, so the state is checked once more before updates are
        // requested.
        if (!MovesApplication.isLocationEnabled() || !MovesApplication.hasFineLocationPermission()) {
            finish();
            return;
        }

        //noinspection MissingPermission
        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates stop after the first fix, so the camera is centred once and does not follow the
        // user afterwards.
        LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));

        mapView.setVisibility(View.VISIBLE);
        // With selectedIndex 2, for example, this draws the "cyc" overlay.
        showRouteOverlay(activityTypes.get(selectedIndex));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not consulted; the permission and location state is read directly
        // instead.
        switch (requestCode) {
            // Back from the permission screen: finish if it is still refused, otherwise continue
            // to the settings check, in the same order as onResume.
            case 2:
                if (!MovesApplication.hasFineLocationPermission()) {
                    finish();
                    return;
                }

                if (!MovesApplication.isLocationEnabled()) {
                    requestLocationSettings();
                } else {
                    mapFragment.getMapAsync(this);
                }
                break;
            // Back from the settings screen: finish if location is still off, otherwise check
            // permission again. Every refusal ends the activity, so the two screens cannot loop.
            case 3:
                if (!MovesApplication.isLocationEnabled()) {
                    finish();
                    return;
                }

                if (!MovesApplication.hasFineLocationPermission()) {
                    requestLocationPermission();
                } else {
                    mapFragment.getMapAsync(this);
                }
                break;
            default:
                LogHelper.logDebug(logTag, "onActivityResult: unrecognized activity result");
        }
    }

    //
    // private implementation

    final void showRouteOverlay(String activityType) {
        // Removing the old overlay first keeps overlays from piling up when the type changes.
        if (routeOverlay != null) {
            routeOverlay.remove();
        }

        // A new provider producing 256 by 256 tiles is built on every call, one for the given
        // activity type.
        ActivityMapTileProvider tileProvider = new ActivityMapTileProvider(
            this, 256, 256, activityType
        );
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
        routeOverlay = googleMap.addTileOverlay(tileOverlayOptions);
    }

    private void requestLocationPermission() {
        Intent intent = Intents.runtimePermissionIntent(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
        startActivityForResult(intent, 2);
    }

    private void requestLocationSettings() {
        Intent intent = Intents.locationPermissionIntent(this);
        startActivityForResult(intent, 3);
    }

}
