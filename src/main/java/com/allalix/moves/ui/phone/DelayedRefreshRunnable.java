/*
 * Runs on the summary view's UI thread after the receiver's one-second delay and starts the pull
 * tutorial.
 */
package com.allalix.moves.ui.phone;

final class DelayedRefreshRunnable implements Runnable {
    final DelayedRefreshReceiver receiver;

    DelayedRefreshRunnable(DelayedRefreshReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.activity.playPullTutorial();
    }
}
