/*
 * Closes the use-of-time tutorial prompt and queues the next alert according to UseOfTimeManager's
 * tracking state: the tutorial finished alert when isTracking is true, and the analyzing alert
 * otherwise.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

/**
 * OK handler for UseOfTimeTutorialPrompt. The button is disabled first so only one follow-up alert is
 * queued.
 */
class UseOfTimeTutorialOkClickListener implements View.OnClickListener {
    final UseOfTimeTutorialPrompt owner;
    final Button ok;
    final PromptControllerFragment fragment;
    final Alert prompt;

    UseOfTimeTutorialOkClickListener(UseOfTimeTutorialPrompt owner, Button ok, PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.ok = ok;
        this.fragment = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        ok.setEnabled(false);
        fragment.dismissPrompt(prompt);
        // Tracking state is read at click time, not when the prompt was bound, so a change while
        // the tutorial was on screen decides which alert follows.
        if (UseOfTimeManager.getInstance().isTracking()) {
            fragment.addPrompt(AlertFactory.useOfTimeTutorialFinishedAlert());
        } else {
            fragment.addPrompt(AlertFactory.useOfTimeAnalyzingAlert());
        }
    }
}
