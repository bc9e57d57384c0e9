/*
 * Drives a flow to get location tracking working. A prompt asks the user to allow location access
 * on API 23 and up, or to turn location on below that. Its listeners start either the runtime
 * permission screen (request code 2) or the location settings screen (request code 3).
 * onActivityResult continues from those results: it moves from permission to settings when a
 * provider is still off, and queues a tracking-started alert once permission and both providers
 * are in place. The static helpers are shared with both click listeners.
 */
package com.allalix.moves.ui.prompt.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptLocationUpsellView;
import com.allalix.moves.util.Intents;

public class LocationUpsellPrompt extends PromptPart<PromptLocationUpsellView> {

    @Override
    public PromptLocationUpsellView createView(Context context) {
        return new PromptLocationUpsellView(context);
    }

    @Override
    public void bindView(PromptControllerFragment controller, Alert item, PromptLocationUpsellView view) {
        TextView messageView = view.getMessageView();
        Button actionButton = view.getActionButton();
        ImageButton closeButton = view.getCloseButton();

        TimingTracker.startSession("locationServiceUpsell");
        TimingTracker.recordStep("locationServiceUpsell", "impression", "prompt");

        messageView.setText(item.message);

        // API 23 introduced runtime permissions, so from that level on the label asks for access,
        // while older versions only need location turned on.
        actionButton.setText(Build.VERSION.SDK_INT >= 23 ? R.string.m_minitutorial_button_allow_location_access
                : R.string.m_minitutorial_button_turn_on_location);

        actionButton.setOnClickListener(new LocationTurnOnClickListener(this, actionButton, closeButton, controller, item));
        closeButton.setOnClickListener(new LocationCloseClickListener(this, actionButton, closeButton, controller, item));
    }

    @Override
    @SuppressLint({"SwitchIntDef"})
    public void onActivityResult(PromptControllerFragment ctrl, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Example: with permission granted but the network provider off,
                // isLocationDisabled is true, so settings open and the result returns through case
                // 3. With both providers on and permission held, the alert is queued here
                // directly.
                if (isLocationDisabled()) {
                    openLocationSettings(ctrl);
                } else if (!isFineLocationMissing()) {
                    ctrl.addPrompt(AlertFactory.trackingStartedAlert());
                }
                // Logged as okay or cancel from resultCode alone, whichever branch above ran.
                TimingTracker.recordStep("locationServiceUpsell",
                        "click", resultCode == Activity.RESULT_OK ? "okay" :
                        "cancel");


                return;
            case 3:
                // Both conditions are checked again because the user may leave settings without
                // changing anything. In that case no alert is added and only the click step is
                // logged.
                if (!isFineLocationMissing() && !isLocationDisabled()) {
                    ctrl.addPrompt(AlertFactory.trackingStartedAlert());
                }
                TimingTracker.recordStep("locationServiceUpsell",
                        "click", resultCode == Activity.RESULT_OK
                                ? "okay" : "cancel");


                return;
            default:
                // Any other request code is reported as an error event and leaves the prompt list
                // unchanged.
                String fmt = "Unrecognized activity result in location upsell";
                EventSender.send(Event.errorMessage( "other", fmt));
        }
    }

    /**
     * Static, so both listeners can call it directly on the class.
     */
    static void disableButtons(Button button, ImageButton imageButton) {
        button.setEnabled(false);
        imageButton.setEnabled(false);
    }

    static void requestLocationPermission(PromptControllerFragment controller) {
        TimingTracker.recordStep("locationServiceUpsell", "impression", "runtimePermission");

        // Request code 2 must match the first case in onActivityResult, which decides whether
        // settings are needed next.
        controller.startActivityForResult(Intents.runtimePermissionIntent(controller.getContext(),
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}), 2);
    }

    static void openLocationSettings(PromptControllerFragment controller) {
        TimingTracker.recordStep("locationServiceUpsell", "impression", "locationService");

        // Request code 3 must match the second case in onActivityResult, which is the only place
        // the flow ends after settings.
        controller.startActivityForResult(Intents.locationPermissionIntent(controller.getContext()), 3);
    }

    private static boolean isLocationDisabled() {
        LocationManager mgr = MovesApplication.getLocationManager();
        // Both providers must be on. The method returns true if either gps or network is off, so
        // gps on with network off still counts as disabled.
        return !mgr.isProviderEnabled("gps") || !mgr.isProviderEnabled("network");
    }

    static boolean isFineLocationMissing() {
        // Below API 23 this returns false without checking, because permissions are granted at
        // install. From 23 on, a checkSelfPermission result of 0
        // (PackageManager.PERMISSION_GRANTED) also returns false.
        if (Build.VERSION.SDK_INT < 23
                || MovesApplication.getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            return false;
        }
        return true;
    }
}
