/*
 * Receives the end of the XeroxView copy animation and posts CopyFinishedRunnable to the task's
 * mainHandler, so finishShare runs through that handler.
 */
package com.allalix.moves.util;

import com.allalix.moves.ui.widget.XeroxView;

class XeroxCopyListener implements XeroxView.OnXeroxMachineListener {

    final StorylineShareTask owner;

    XeroxCopyListener(StorylineShareTask owner) {
        this.owner = owner;
    }

    @Override
    public void onCopyFinished() {
        owner.mainHandler.post(new CopyFinishedRunnable(this));
    }
}
