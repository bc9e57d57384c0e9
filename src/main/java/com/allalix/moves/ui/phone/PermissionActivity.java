/*
 * Performs one permission or location-settings request for a caller and turns the outcome into an
 * activity result. The caller names the action and the permissions in EXTRA_REQUEST and
 * EXTRA_PERMISSIONS. onResume fires the request once, and the permission callback or
 * onActivityResult sets the result and finishes. actionRequested is kept in the saved state, so a
 * recreated instance does not ask again.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.log.LogHelper;

public class PermissionActivity extends Activity
{
    final static String logTag = LogHelper.tagFor(PermissionActivity.class);
    public static final String EXTRA_REQUEST = AppEnvironment.extraKey("EXTRA_REQUEST");
    public static final String EXTRA_PERMISSIONS = AppEnvironment.extraKey("EXTRA_PERMISSIONS");

    /**
     * Cleared after the first dispatch in onResume, so a later resume of this instance takes the
     * finish path.
     */
    private String pendingAction;
    private String[] permissions;

    // true means we have asked already
    private boolean actionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        pendingAction = extras.getString(EXTRA_REQUEST);
        permissions = extras.getStringArray(EXTRA_PERMISSIONS);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        actionRequested = savedInstanceState.getBoolean("actionRequested");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("actionRequested", actionRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing left to request, so report RESULT_CANCELED and close; a recreated instance that
        // already asked also ends here.
        if (pendingAction == null || actionRequested)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else
        {
            if (pendingAction.equals("location_service"))
            {
                actionRequested = true;
                requestLocationSettings();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingAction.equals("runtime_permission"))
            {
                actionRequested = true;
                requestPermissions(permissions, 2);
            }
            else
            {
                // Unknown actions, and runtime_permission below Android 6.0, finish without
                // setting a result of their own.
                finish();
            }
            pendingAction = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the code and data of whatever was started for result from here, unchanged.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
                int result = Activity.RESULT_OK;
                // RESULT_OK only if every permission was granted: one denial gives
                // RESULT_CANCELED, and an empty array leaves RESULT_OK.
                for (int grantStatus : grantResults)
                {
                    if (grantStatus != PackageManager.PERMISSION_GRANTED)
                    {
                        result = Activity.RESULT_CANCELED;
                        break;
                    }
                }
                // The original intent goes back as the result data.
                setResult(result, getIntent());
                finish();
                break;

            default:
                LogHelper.logErrorMessage(logTag, "Unrecognized request code in permissions result");

        }
    }

    private void requestLocationSettings()
    {
        GoogleApiClient api = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        // connect only starts connecting; the client is passed on to LocationSettingsCallback
        // together with the pending check.
        api.connect();

        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // setAlwaysShow(true) asks for the settings dialog without its "never" option, checked
        // against a high-accuracy request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(api, builder.build());
        result.setResultCallback(new LocationSettingsCallback(this, api));
    }
}
