/*
 * Acts on the result of a location settings check for the permission screen. When the status says
 * the settings can be fixed, the resolution dialog is launched for a result with request code 1.
 * Otherwise, or if launching fails, the system location settings screen opens. The API client is
 * disconnected afterwards in every branch.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.allalix.moves.log.LogHelper;

class LocationSettingsCallback implements ResultCallback {
    final PermissionActivity activity;
    final GoogleApiClient apiClient;

    LocationSettingsCallback(PermissionActivity activity, GoogleApiClient apiClient) {
        this.activity = activity;
        this.apiClient = apiClient;
    }

    @Override
    public void onResult(Result result) {
        // The cast assumes the pending result came from a location settings request; any other
        // result type throws here.
        handleLocationSettings((LocationSettingsResult) result);
    }

    public void handleLocationSettings(LocationSettingsResult result) {
        boolean handled = false;
        Status status = result.getStatus();
        if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(activity, 1);
                handled = true;
            } catch (IntentSender.SendIntentException exception) {
                LogHelper.logErrorMessage(PermissionActivity.logTag, "Cannot launch location service dialog");
            }
        }

        // Fall back to the system location settings when no resolution dialog was shown.
        if (!handled) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        apiClient.disconnect();
    }
}
