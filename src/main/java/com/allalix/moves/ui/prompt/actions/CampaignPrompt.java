/*
 * Shows a campaign message whose text and optional action come from the alert. bindView starts the
 * campaign timing session and logs an impression. It reads id, actionText, actionURL and pageTitle
 * from the alert's JSON payload and decides which buttons are visible. Both listeners share the
 * ProfileStore instance through campaignService to mark the campaign seen.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptMessageView;

public class CampaignPrompt extends PromptPart<PromptMessageView> {
    final ProfileStore campaignService = ProfileStore.getInstance();

    @Override
    public PromptMessageView createView(Context context) {
        return new PromptMessageView(context);
    }

    @Override
    public void bindView(PromptControllerFragment fragment, Alert item, PromptMessageView view) {
        TextView messageTextView = view.getMessageText();
        TextView closeButton = view.getCloseButton();
        TextView actionButton = view.getActionButton();

        TimingTracker.startSession("campaign");
        TimingTracker.recordStep("campaign", "impression", "prompt");

        messageTextView.setText(item.message);

        // Each of these reads may be null, because every key is optional in the payload.
        String campaignId = readExtra(item, "id");
        String actionText = readExtra(item, "actionText");
        String actionUrl = readExtra(item, "actionURL");
        final String pageTitle = readExtra(item, "pageTitle");

        // The action button shows only when actionText exists, and the close button only when the
        // alert is dismissable. For example, a payload without actionText on a non-dismissable
        // alert shows neither button.
        view.setButtonsVisibility(actionText != null ? View.VISIBLE : View.GONE,
                item.dismissable ? View.VISIBLE : View.GONE);
        if (actionText != null) {
            actionButton.setText(actionText);
        }

        /** click listener */
        actionButton
                .setOnClickListener(new CampaignActionClickListener(this, actionButton, closeButton, fragment, item, actionUrl, pageTitle,
                        campaignId));

        // Listeners are attached even to buttons set to GONE. Both listeners hold the same two
        // views, so a click on either disables both.
        closeButton.setOnClickListener(new CampaignCloseClickListener(this, actionButton, closeButton, campaignId, fragment, item));
    }

    @Nullable
    private static String readExtra(Alert alert , final String key) {
        return alert.payload != null ? alert.payload.optString(key, null) : null;
    }
}
