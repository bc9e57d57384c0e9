package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

/**
 * Posted by EphemeralCheckPrompt and run on the view's thread after the delay. It removes the alert.
 */
class EphemeralDismissTask implements Runnable {
    final EphemeralCheckPrompt owner;
    final Alert item;
    final PromptControllerFragment controller;

    EphemeralDismissTask(EphemeralCheckPrompt owner,PromptControllerFragment controller,Alert item) {
        this.owner = owner;
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void run() {
        controller.dismissPrompt(item);
    }
}
