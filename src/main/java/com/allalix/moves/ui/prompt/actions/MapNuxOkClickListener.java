/*
 * OK handler for a map tutorial prompt built by OkPrompt. A click removes the prompt through the
 * controller fragment and then records in NuxManager that the tutorial for this alert's key was
 * shown. The button stays disabled afterwards, so the record is written once per bound prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.NuxManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class MapNuxOkClickListener implements View.OnClickListener {
    final OkPrompt owner;
    final Button button;
    final PromptControllerFragment fragment;
    final Alert item;

    MapNuxOkClickListener(OkPrompt owner,Button button,PromptControllerFragment fragment,Alert item) {
        this.owner = owner;
        this.button = button;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Disabled first so repeat taps do nothing.
        this.button.setEnabled(false);
        this.fragment.dismissPrompt(this.item);
        // Marked per alert key, after the prompt is removed.
        NuxManager.getInstance().markMapNuxShown(item.key);
    }
}
