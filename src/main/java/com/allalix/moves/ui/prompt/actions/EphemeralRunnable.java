/*
 * Delayed task queued by EphemeralPrompt that marks the summary as pulled down and then dismisses
 * the prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.NuxManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class EphemeralRunnable implements Runnable {
    final EphemeralPrompt outer;
    final PromptControllerFragment fragment;
    final Alert prompt;

    EphemeralRunnable(EphemeralPrompt outer, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void run() {
        final NuxManager nux = NuxManager.getInstance();
        // Unlike the calendar and summary runnables, this one updates NuxManager before
        // dismissing.
        nux.markSummaryPulledDown();
        fragment.dismissPrompt(prompt);
    }
}
