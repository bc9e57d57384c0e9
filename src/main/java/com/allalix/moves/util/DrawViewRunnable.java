/*
 * Runs on mainHandler while renderBitmap's worker thread waits. It draws the view, then sets drawn
 * and calls notifyAll under the task's lock, so the waiter's check of drawn cannot miss the
 * change.
 */
package com.allalix.moves.util;

import android.graphics.Canvas;

import java.util.concurrent.atomic.AtomicBoolean;

class DrawViewRunnable implements Runnable {

    final StorylineShareTask owner;
    final Canvas canvas;
    final AtomicBoolean drawn;

    DrawViewRunnable(StorylineShareTask owner, Canvas canvas, AtomicBoolean drawn) {
        this.owner = owner;
        this.canvas = canvas;
        this.drawn = drawn;
    }

    @Override
    public void run() {
        // render shareView onto the canvas
        owner.shareView.draw(canvas);
        synchronized (owner) {
            drawn.set(true);
            owner.notifyAll();
        }
    }
}
