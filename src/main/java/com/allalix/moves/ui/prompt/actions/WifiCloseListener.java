/*
 * Close handler for the Wi-Fi scan prompt. It disables both the action and close buttons and
 * dismisses the prompt. Unlike WifiScanClickListener, it opens no system screen afterwards.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class WifiCloseListener implements View.OnClickListener {
    final WifiScanPrompt owner;
    final TextView action, close;
    final PromptControllerFragment controller;
    final Alert prompt;

    WifiCloseListener(
            WifiScanPrompt owner, TextView action, TextView close,
            PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.action = action;
        this.close = close;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        action.setEnabled(false);
        close.setEnabled(false);
        controller.dismissPrompt(prompt);
    }
}
