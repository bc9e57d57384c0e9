/*
 * Resume button handler of ResumePrompt: it disables both buttons, dismisses the prompt and starts
 * ResumeTask to turn tracking back on in the background.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class ResumeActionClickListener implements View.OnClickListener {
    final ResumePrompt outer;
    final TextView actionButton;
    final TextView closeButton;
    final PromptControllerFragment fragment;
    final Alert prompt;

    ResumeActionClickListener(ResumePrompt outer, TextView actionButton, TextView closeButton, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.actionButton = actionButton;
        this.closeButton = closeButton;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        // Both buttons are disabled, so neither the close handler nor a second resume can run
        // after this tap.
        actionButton.setEnabled(false);
        closeButton.setEnabled(false);
        fragment.dismissPrompt(prompt);

        // execute uses AsyncTask's default serial executor; the task starts after dismissal, so
        // the prompt is gone before tracking resumes.
        new ResumeTask(this).execute();
    }
}
