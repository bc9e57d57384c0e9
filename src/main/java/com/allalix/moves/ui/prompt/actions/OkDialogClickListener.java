/*
 * Click handler for the OK button of OkDialogPrompt that disables the button and dismisses the
 * prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class OkDialogClickListener implements View.OnClickListener {
    final OkDialogPrompt outer;
    final Button okButton;
    final PromptControllerFragment fragment;
    final Alert prompt;

    OkDialogClickListener(OkDialogPrompt outer, Button okButton, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.okButton = okButton;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        // Disabled first, so further taps cannot dismiss the same prompt again.
        okButton.setEnabled(false);
        fragment.dismissPrompt(prompt);
    }
}
