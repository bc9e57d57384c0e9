/*
 * Posted, at once or delayed, on the container's message queue, so updateCurrentPrompt runs on the
 * UI thread after the queue changes.
 */
package com.allalix.moves.ui.prompt;

/**
 * Runnable for updating the current prompt.
 */
class PromptUpdateRunnable implements Runnable {

    final PromptControllerFragment fragment;

    PromptUpdateRunnable(PromptControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateCurrentPrompt();
    }
}
