package com.allalix.moves.ui.prompt.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.util.Intents;

class CampaignActionClickListener implements View.OnClickListener {
    final TextView actionView;
    final TextView closeView;
    final PromptControllerFragment fragment;
    final Alert item;
    final CampaignPrompt owner;
    final String actionUrl;
    final String pageTitle;
    final String campaignId;

    CampaignActionClickListener(CampaignPrompt owner,TextView actionView,TextView closeView,PromptControllerFragment fragment,
                                Alert item, String actionUrl,
            final String pageTitle, final String campaignId) {
        this.owner = owner;
        this.actionView = actionView;
        this.closeView = closeView;
        this.fragment = fragment;
        this.item = item;
        this.actionUrl = actionUrl;
        this.pageTitle = pageTitle;
        this.campaignId = campaignId;
    }

    @Override
    public void onClick(View view) {
        // Both views are disabled first, so a quick second tap cannot launch another screen or
        // reach the close listener.
        actionView.setEnabled(false);
        closeView.setEnabled(false);

        fragment.dismissPrompt(item);
        TimingTracker.recordStep("campaign", "click", "actionButton");
        // actionUrl comes from the optional actionURL payload entry, so it is null when the
        // campaign has no link. The click then only dismisses the alert and marks the campaign
        // seen.
        if (this.actionUrl != null) {
            if (this.actionUrl.startsWith("market://")) {
                try {
                    fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.actionUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(fragment.getContext(), R.string.m_app_rating_failed_to_launch_play_store,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                fragment.startActivity(Intents.newWebViewIntent(fragment.getContext(), this.actionUrl, this.pageTitle));
            }
        }
        // This runs after any launch attempt, including a market launch that failed into the
        // toast, so the campaign is recorded as seen whether or not a screen opened.
        owner.campaignService.markCampaignSeen(this.campaignId).saveAsync();
    }
}
