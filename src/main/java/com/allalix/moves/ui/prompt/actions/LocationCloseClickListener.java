/*
 * Handles the close button of the location upsell. It logs a close click, disables both the action
 * and close buttons through the static helper, and dismisses the alert without requesting
 * permission or opening settings.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class LocationCloseClickListener implements View.OnClickListener {
    final LocationUpsellPrompt owner;
    final Button button;
    final ImageButton imageButton;
    final PromptControllerFragment fragment;
    final Alert item;

    LocationCloseClickListener(LocationUpsellPrompt owner,Button button,ImageButton imageButton,PromptControllerFragment fragment,Alert item) {
        this.owner = owner;
        this.button = button;
        this.imageButton = imageButton;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        TimingTracker.recordStep("locationServiceUpsell","click","close");

        LocationUpsellPrompt.disableButtons(button, imageButton);
        fragment.dismissPrompt(item);
    }
}
