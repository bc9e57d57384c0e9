/*
 * Delayed task queued by CalendarPrompt that removes its prompt from the fragment and then sets
 * the navigation intro flag in NuxManager.
 */
package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.NuxManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class CalendarPromptRunnable implements Runnable {
    final CalendarPrompt outer;
    final PromptControllerFragment fragment;
    final Alert prompt;

    CalendarPromptRunnable(CalendarPrompt outer, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void run() {
        // Dismissal comes first; the flag is written after the prompt is gone.
        fragment.dismissPrompt(prompt);
        final NuxManager nux = NuxManager.getInstance();
        nux.setNavigationNuxShown(true);
    }
}
