/*
 * Delayed task queued by SummaryPrompt: it dismisses the prompt, marks the summary intro as shown,
 * then adds the next summary intro prompt if NuxManager returns one.
 */
package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.NuxManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class SummaryRunnable implements Runnable {
    final SummaryPrompt outer;
    final PromptControllerFragment fragment;
    final Alert prompt;

    SummaryRunnable(SummaryPrompt outer, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void run() {
        fragment.dismissPrompt(prompt);
        final NuxManager nux = NuxManager.getInstance();
        // The flag is set before the next prompt is looked up.
        nux.setSummaryNuxIntroShown(true);
        Alert nuxPrompt = nux.getSummaryNuxPrompt();
        // null means there is no follow-up prompt; nothing is added.
        if(nuxPrompt != null) {
            fragment.addPrompt(nuxPrompt);
        }
    }
}
