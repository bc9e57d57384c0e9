/*
 * Close button handler of ResumePrompt: it disables both buttons and dismisses the prompt without
 * starting ResumeTask, so tracking stays as it is.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class ResumeCloseClickListener implements View.OnClickListener {
    final ResumePrompt outer;
    final TextView actionButton;
    final TextView closeButton;
    final PromptControllerFragment fragment;
    final Alert prompt;

    ResumeCloseClickListener(ResumePrompt outer, TextView actionButton, TextView closeButton, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.actionButton = actionButton;
        this.closeButton = closeButton;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        // Both buttons are disabled, so the resume handler cannot run after the prompt was closed.
        actionButton.setEnabled(false);
        closeButton.setEnabled(false);
        fragment.dismissPrompt(prompt);
    }
}
