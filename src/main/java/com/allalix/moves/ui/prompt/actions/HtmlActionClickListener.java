/*
 * Click handler for the accept button of HtmlMessagePrompt: it stores the current terms version as
 * accepted, starts an account sync and dismisses the prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class HtmlActionClickListener implements View.OnClickListener {
    final HtmlMessagePrompt outer;
    final TextView actionButton;
    final PromptControllerFragment fragment;
    final Alert prompt;

    HtmlActionClickListener(HtmlMessagePrompt outer, TextView actionButton, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.actionButton = actionButton;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        // Disabled first, so a repeated tap cannot record acceptance and start a sync a second
        // time.
        actionButton.setEnabled(false);
        final ProfileStore userSettings = ProfileStore.getInstance();
        // Whatever getTermsVersion returns becomes the accepted version; the save runs in the
        // background while the sync starts right after.
        userSettings.setTermsAcceptedVersion(userSettings.getTermsVersion()).saveAsync();
        userSettings.startAccountSync();
        fragment.dismissPrompt(prompt);
    }
}
