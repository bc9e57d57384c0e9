/*
 * Posted to the list by startShare; jumping to item 0 lets ScrollWaitListener detect when the top
 * is reached.
 */
package com.allalix.moves.util;

/**
 * scrolls to the top.
 */
class SelectTopRunnable implements Runnable {

    final StorylineShareTask owner;

    SelectTopRunnable(StorylineShareTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listView.setSelection(0);
    }
}
