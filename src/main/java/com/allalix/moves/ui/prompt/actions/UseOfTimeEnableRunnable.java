/*
 * Work posted by UseOfTimeTurnOnListener. When run, it asks the use-of-time manager to run its
 * analysis and then sets both the commuting and at-work flags to true, in that order.
 */
package com.allalix.moves.ui.prompt.actions;

import com.allalix.moves.UseOfTimeManager;

class UseOfTimeEnableRunnable implements Runnable {
    final UseOfTimeTurnOnListener owner;
    final UseOfTimeManager settings;

    UseOfTimeEnableRunnable(UseOfTimeTurnOnListener owner, UseOfTimeManager settings) {
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public void run() {
        settings.runAnalysis();
        settings.setCommuting(true);
        settings.setAtWork(true);
    }
}
