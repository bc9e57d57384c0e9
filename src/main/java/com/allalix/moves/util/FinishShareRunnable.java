/*
 * Finishes the share unless a copy animation is still running. In that case the copy-finished
 * callback calls finishShare later instead.
 */
package com.allalix.moves.util;

class FinishShareRunnable implements Runnable {

    final StorylineShareTask owner;

    FinishShareRunnable(StorylineShareTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.xeroxView == null || owner.xeroxView.isDone()) {
            owner.finishShare();
        }
    }
}
