/*
 * Runs through the task's mainHandler after the copy animation ends, and calls finishShare on the
 * listener's task.
 */
package com.allalix.moves.util;

class CopyFinishedRunnable implements Runnable {

    final XeroxCopyListener listener;

    CopyFinishedRunnable(XeroxCopyListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.owner.finishShare();
    }
}
