/*
 * Close-button handler for MessagePrompt that disables the button and dismisses the prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class MessageCloseListener implements View.OnClickListener {
    final MessagePrompt outer;
    final TextView closeButton;
    final PromptControllerFragment fragment;
    final Alert prompt;

    MessageCloseListener(MessagePrompt outer, TextView closeButton, PromptControllerFragment fragment, Alert prompt) {
        this.outer = outer;
        this.closeButton = closeButton;
        this.fragment = fragment;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        // Disabled before dismissing, so further taps while the prompt is removed do nothing.
        closeButton.setEnabled(false);
        fragment.dismissPrompt(prompt);
    }
}
