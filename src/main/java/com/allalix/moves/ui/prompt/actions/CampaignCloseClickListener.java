/*
 * Handles the close button of a campaign message. It disables both campaign buttons, logs a close
 * click, marks the campaign id as seen with an asynchronous save, and dismisses the alert without
 * opening any link.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class CampaignCloseClickListener implements View.OnClickListener {
    final TextView actionView;
    final TextView closeView;
    final CampaignPrompt owner;
    final String campaignId;
    final PromptControllerFragment fragment;
    final Alert item;

    CampaignCloseClickListener(CampaignPrompt owner,TextView actionView,TextView closeView,String campaignId,
            PromptControllerFragment fragment,Alert item) {
        this.owner = owner;
        this.actionView = actionView;
        this.closeView = closeView;
        this.campaignId = campaignId;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        actionView.setEnabled(false);
        closeView.setEnabled(false);

        TimingTracker.recordStep("campaign", "click", "close");

        // The action listener makes the same call, so either button records the campaign as seen
        // in the same way.
        owner.campaignService.markCampaignSeen(this.campaignId).saveAsync();
        fragment.dismissPrompt(item);
    }
}
