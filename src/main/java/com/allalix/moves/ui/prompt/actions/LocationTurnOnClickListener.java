/*
 * Handles the action button of the location upsell. After logging the click and disabling both
 * buttons, it dismisses the alert and then either requests the fine location permission or opens
 * the location settings screen.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class LocationTurnOnClickListener implements View.OnClickListener {
    final LocationUpsellPrompt owner;
    final Button button;
    final ImageButton imageButton;
    final PromptControllerFragment fragment;
    final Alert item;

    LocationTurnOnClickListener(LocationUpsellPrompt owner,Button button,ImageButton imageButton
                    ,PromptControllerFragment fragment,Alert item) {
        this.owner = owner;
        this.button = button;
        this.imageButton = imageButton;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        TimingTracker.recordStep("locationServiceUpsell", "click", "turnOn");

        LocationUpsellPrompt.disableButtons(button, imageButton);
        fragment.dismissPrompt(item);
        // Permission comes first. If it is missing, the request goes out with code 2, and
        // onActivityResult may then open settings with code 3 if a provider is still off. If the
        // permission is already held, this goes straight to settings.
        if (LocationUpsellPrompt.isFineLocationMissing()) {
            LocationUpsellPrompt.requestLocationPermission(fragment);
        } else {
            LocationUpsellPrompt.openLocationSettings(fragment);
        }
    }
}
